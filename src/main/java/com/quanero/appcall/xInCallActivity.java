/*
 * Uses the library in-call screen unchanged, under this package.
 */
package com.quanero.appcall;

import com.quanero.iconnect.ui.incall.InCallActivity;

public class xInCallActivity extends InCallActivity
{
}
