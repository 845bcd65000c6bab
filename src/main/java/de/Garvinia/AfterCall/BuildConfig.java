package de.Garvinia.AfterCall;

public final class BuildConfig {

	public final static boolean DEBUG = true;

}
