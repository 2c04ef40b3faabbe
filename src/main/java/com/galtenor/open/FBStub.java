package com.galtenor.open;

import android.os.Binder;

/**
 * The binder that BGService hands to the shell's version-check binding.
 */
final class FBStub extends Binder
{
	FBStub(final BGService service)
	{
		this.service = service;
	}

	final BGService service;
}
