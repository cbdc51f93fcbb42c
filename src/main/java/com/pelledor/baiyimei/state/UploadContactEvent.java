/*
 * Carries no data; its type alone identifies the event to a subscriber.
 */
package com.pelledor.baiyimei.state;

public class UploadContactEvent {
}
