/*
 * Key kind of ActivatedDevice that adds no members of its own.
 */
package com.sellaren.ulocksdk.device;

public class ActivatedKey extends ActivatedDevice {
}
