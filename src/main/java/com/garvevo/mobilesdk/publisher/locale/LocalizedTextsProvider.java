package com.garvevo.mobilesdk.publisher.locale;

/**
 * Texts the SDK shows its users, in the device's language.
 */
public class LocalizedTextsProvider {
}
