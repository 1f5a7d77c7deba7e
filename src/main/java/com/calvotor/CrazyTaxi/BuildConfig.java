package com.calvotor.CrazyTaxi;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
