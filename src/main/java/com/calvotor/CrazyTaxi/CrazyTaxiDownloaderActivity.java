package com.calvotor.CrazyTaxi;

/**
 * The expansion files of the game: the main file and its patch, of the version that the
 * manifest's versionCode gives.
 */
public class CrazyTaxiDownloaderActivity {
	public static class XAPKFile {
		public final boolean mIsMain;
		public final int mFileVersion;

		XAPKFile(boolean isMain, int fileVersion) {
			mIsMain = isMain;
			mFileVersion = fileVersion;
		}
	}

	public static final XAPKFile[] xAPKS = {
		new XAPKFile(true, 1),
		new XAPKFile(false, 1)
	};
}
