package com.pelledor.baiyimei.activity;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * 扫描激活码二维码的页面，交给 IntentIntegrator.setCaptureActivity 使用
 */
public class ScanActivity extends CaptureActivity {
}
