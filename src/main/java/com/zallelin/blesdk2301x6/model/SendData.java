/*
 * Declares an empty model class with no fields or methods.
 */
package com.zallelin.blesdk2301x6.model;

public class SendData {
}
