package com.google.android.gms.internal.base;

import unnamed.SizedBase;

public final class zak extends SizedBase {
	/**
	 * Always passes the fixed value 10 to the base constructor and takes no arguments.
	 */
	public zak() {
		super(10);
	}
}
