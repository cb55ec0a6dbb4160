/*
 * Lists four modes as plain enum constants with no fields or behaviour.
 */
package com.briribex.org.widget.webview.util;

public enum EcMode {
	EcMode_Empty,
	EcMode_Dialog_Alert,
	EcMode_Dialog_Confirm,
	EcMode_Load_Local
}
