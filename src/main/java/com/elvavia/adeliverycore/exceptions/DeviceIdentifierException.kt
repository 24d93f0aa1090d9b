/*
 * JNICore.deviceToken throws this for device ids over 255 characters or changed ids.
 */
package com.elvavia.adeliverycore.exceptions

class DeviceIdentifierException(message: String) : Exception(message)
