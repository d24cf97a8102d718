/*
 * Serves effect library files packed in the app's assets to other apps through content URIs under
 * the authority "<package>.EffectsProvider". onCreate builds the authority, content type, base
 * file name and URI matcher from the package name, all held in static fields, so it must run
 * before any query or open. query answers with small cursors of file names or supported versions,
 * and openAssetFile opens the matching asset from the folder for the device's CPU ABI or the
 * proclist zip. Versions come from names in the effects_file_list string array, which is cached
 * after first read. Insert, update, delete and openFile change nothing and return 0 or null.
 */
package com.aviary.android.feather.plugins.filters.library;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseEffectsContentProvider extends ContentProvider {

	static final String LOG_TAG = "base-effects-content-provider";

	/**
	 * Every effect file name ends in this extension; getOldFileName adds it to mBaseFileName.
	 */
	private final static String fileExt = ".smf";
	private static String mBaseFileName;
	private String[] mFileList;
	private String mFileName;
	private int mFileVersion;
	/**
	 * These static fields are shared by every instance in the process, and each onCreate
	 * overwrites them.
	 */
	private static UriMatcher mUriMatcher;
	static private String AUTHORITY;
	static private String CONTENT_TYPE;

	/**
	 * Group 2 is the version number: "effects_12_1.0.smf" matches and yields "12". Upper-case
	 * letters or extra text break the match.
	 */
	private final static Pattern mFilenamePattern = Pattern.compile( "([a-z]+_([0-9]+)_[0-9.]+\\.smf)" );

	private static final String PROCLIST_FOLDER = "proclist";
	private static final String PROCLIST_EFFECT_FOLDER = "effects";
	private static final String PROCLIST_EFFECT_FILENAME = "effects.zip";

	/**
	 * Codes returned by mUriMatcher; the numbers only have to differ from each other and from
	 * NO_MATCH.
	 */
	private final static int FILENAME_NEW = 3;
	private final static int FILEPATH_NEW = 4;
	private final static int FILENAME_VERSION = 5;
	private final static int FILEPATH_VERSION = 6;
	private final static int SUPPORTED_VERSIONS = 7;
	private final static int PROCLIST_EFFECTS_GET_PACKAGE = 9;

	/**
	 * Reads AUTHORITY, so it only gives usable patterns after onCreate has set it.
	 */
	private void initUriMatcher() {
		mUriMatcher = new UriMatcher( UriMatcher.NO_MATCH );

		mUriMatcher.addURI( AUTHORITY, "filename/new", FILENAME_NEW );
		mUriMatcher.addURI( AUTHORITY, "filepath/new", FILEPATH_NEW );
		// "#" matches a numeric segment only, so "filename/new" takes the earlier pattern and
		// "filename/12" takes this one.
		mUriMatcher.addURI( AUTHORITY, "filename/#", FILENAME_VERSION );
		mUriMatcher.addURI( AUTHORITY, "filepath/#", FILEPATH_VERSION );
		mUriMatcher.addURI( AUTHORITY, "versions/#", SUPPORTED_VERSIONS );

		/*
		 * proclist
		 */
		mUriMatcher.addURI( AUTHORITY, "proclist/1/effects/package", PROCLIST_EFFECTS_GET_PACKAGE );
	}

	@Override
	public boolean onCreate() {
		final String packagename = getContext().getPackageName();
		AUTHORITY = packagename + ".EffectsProvider";
		CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + packagename + ".EffectsProvider";

		initUriMatcher();

		// For package "com.example.filters" the last segment is "filters", giving base name
		// "libfilters" and old file name "libfilters.smf".
		final String[] splitted = packagename.split( "\\." );
		mBaseFileName = "lib" + splitted[splitted.length - 1];
		return true;
	}

	@Override
	public int delete( Uri uri, String selection, String[] selectionArgs ) {
		return 0;
	}

	@Override
	public String getType( Uri uri ) {
		// Only the bare authority URI with no path gets CONTENT_TYPE; any URI with a path returns
		// null.
		String content_authority = "content://" + AUTHORITY;
		return content_authority.equals( uri.toString() ) ? CONTENT_TYPE : null;
	}

	@Override
	public Uri insert( Uri uri, ContentValues values ) {
		return null;
	}

	@Override
	public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs ) {
		return 0;
	}

	@Override
	public ParcelFileDescriptor openFile( Uri uri, String mode ) throws FileNotFoundException {
		return null;
	}

	@Override
	public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
		Log.i( LOG_TAG, "query: " + uri );

		Cursor result = null;
		int hostMoaVersion;
		MatrixCursor c;

		// The filepath and proclist codes have no case here, so such URIs reach default and return
		// a null cursor.
		switch ( mUriMatcher.match( uri ) ) {
			case FILENAME_NEW:

				c = new MatrixCursor( new String[] {
					"filename"
				}

				);

				c.addRow( new String[] { getOldFileName() } );
				result = c;
				break;

			case FILENAME_VERSION:
				Log.d( LOG_TAG, "FILENAME_VERSION: " + uri );
				// The "#" pattern guarantees digits, but a number beyond int range makes parseInt
				// throw out of query.
				hostMoaVersion = Integer.parseInt( uri.getLastPathSegment() );
				Log.d( LOG_TAG, "\thost moa version: " + hostMoaVersion );

				c = new MatrixCursor( new String[] {
					"filename"
				}

				);

				// Null when no listed file carries this version; the row then holds null.
				String filename = getVersionFileName( hostMoaVersion );
				c.addRow( new String[] { filename } );
				Log.d( LOG_TAG, "\tfilename is: " + filename );
				result = c;
				break;

			case SUPPORTED_VERSIONS:
				Log.d( LOG_TAG, "SUPPORTED_VERSIONS: " + uri );
				hostMoaVersion = Integer.parseInt( uri.getLastPathSegment() );
				Log.d( LOG_TAG, "\thost moa version: " + hostMoaVersion );

				c = new MatrixCursor( new String[] {
					"version"
				}

				);

				List<Integer> versions = null;
				// Any failure while reading the list is printed and swallowed, leaving an empty
				// cursor.
				try {
					versions = getSupportedMoaVersions( hostMoaVersion );
				} catch ( Throwable t ) {
					t.printStackTrace();
				}

				if( versions != null ) {
					for ( Iterator<Integer> iterator = versions.iterator(); iterator.hasNext(); ) {
						c.addRow( new Integer[] { iterator.next() } );
					}
				}
				result = c;
				break;

			default:
				// result stays null, so callers get no cursor for unmatched URIs.
				Log.e( LOG_TAG, "invalid uri: " + uri );
		}
		return result;
	}

	@Override
	public AssetFileDescriptor openAssetFile( Uri uri, String mode ) throws FileNotFoundException {
		AssetFileDescriptor descriptor = null;
		Log.i( LOG_TAG, "openAssetFile: " + uri );

		// Native files live under libs/<abi>/, so the ABI picks the folder, e.g.
		// "libs/armeabi-v7a/".
		final String libname = getLibName();
		int hostMoaVersion;

		// A missing or unreadable asset is reported as a FileNotFoundException.
		switch ( mUriMatcher.match( uri ) ) {
			case FILEPATH_NEW:
				try {
					// TODO: we should check that the oldFileName() really exists into our apk!
					Log.d( LOG_TAG, "libs/" + libname + "/" + getOldFileName() );
					// Example path: "libs/armeabi-v7a/libfilters.smf".
					descriptor = getContext().getAssets().openFd( "libs/" + libname + "/" + getOldFileName() );
				} catch ( IOException e ) {
					throw new FileNotFoundException( e.getMessage() );
				}
				break;

			case FILEPATH_VERSION:
				Log.d( LOG_TAG, "FILEPATH_VERSION: " + uri );
				hostMoaVersion = Integer.parseInt( uri.getLastPathSegment() );
				Log.d( LOG_TAG, "host moa version: " + hostMoaVersion );
				try {
					// A null filename is concatenated as the text "null" into the asset path.
					String filename = getVersionFileName( hostMoaVersion );
					Log.d( LOG_TAG, "libs/" + libname + "/" + filename );
					descriptor = getContext().getAssets().openFd( "libs/" + libname + "/" + filename );
				} catch ( IOException e ) {
					throw new FileNotFoundException( e.getMessage() );
				}
				break;

			/*
			 * PROCLIST_EFFECTS_GET_PACKAGE
			 * proclist/1/effects/package
			 */

			case PROCLIST_EFFECTS_GET_PACKAGE:
				Log.i( LOG_TAG, "PROCLIST_EFFECTS_GET_PACKAGE" );

				try {
					// Opens "proclist/effects/effects.zip" from the asset root, without an ABI
					// folder.
					descriptor = getContext().getAssets().openFd( PROCLIST_FOLDER + "/" + PROCLIST_EFFECT_FOLDER + "/"
							+ PROCLIST_EFFECT_FILENAME );
				} catch ( IOException e ) {
					e.printStackTrace();
					throw new FileNotFoundException( e.getMessage() );
				}
				break;

			default:
				// Unmatched URIs yield a null descriptor rather than an exception.
				Log.e( LOG_TAG, "invalid uri" );
				break;
		}
		return descriptor;
	}

	protected int getApplicationVersionCode( Context context ) {

		final PackageManager manager = context.getPackageManager();
		PackageInfo info;

		try {
			info = manager.getPackageInfo( context.getPackageName(), 0 );
		} catch ( NameNotFoundException e ) {
			e.printStackTrace();
			// Falls back to version code 1 when the package cannot be looked up.
			return 1;
		}
		return info.versionCode;
	}

	protected String getApplicationVersionName( Context context ) {

		Log.i( LOG_TAG, "getApplicationVersionName" );

		final PackageManager manager = context.getPackageManager();
		PackageInfo info;

		try {
			info = manager.getPackageInfo( context.getPackageName(), 0 );
		} catch ( NameNotFoundException e ) {
			e.printStackTrace();
			// Falls back to the version name "1" on lookup failure.
			return "1";
		}
		return info.versionName;
	}

	/**
	 * Collects the moa versions found in the effect file names, sorted ascending
	 * 
	 * @param hostMoaVersion
	 * @return
	 */
	public List<Integer> getSupportedMoaVersions( int hostMoaVersion ) {

		Log.i( LOG_TAG, "getSupportedMoaVersions" );

		// Duplicates are kept; a version listed twice appears twice in the result.
		List<Integer> versions = new ArrayList<Integer>();
		Matcher matcher;

		String[] files = getAssetFiles();
		if ( files != null ) {
			for ( String name : files ) {
				matcher = mFilenamePattern.matcher( name );
				if ( matcher != null && matcher.matches() ) {
					// The pattern has two groups, so groupCount() is 2 and this reads the version
					// group.
					String result = matcher.group( matcher.groupCount() );
					Log.d( LOG_TAG, "result: " + result + ", name: " + name );
					// Unlike getVersionFileName, a NumberFormatException here propagates to the
					// caller.
					versions.add( Integer.parseInt( result ) );
				}
			}
		}
		Collections.sort( versions );
		return versions;
	}

	public String[] getAssetFiles() {
		Log.i( LOG_TAG, "getAssetFiles" );

		// Loaded once per instance; later calls return the same array. The check is not
		// synchronized.
		if ( mFileList == null ) {
			mFileList = getContext().getResources().getStringArray( R.array.effects_file_list );
		}
		return mFileList;
	}

	/**
	 * synchronized keeps mFileName and mFileVersion consistent between concurrent query and
	 * openAssetFile calls.
	 */
	public synchronized String getVersionFileName( int hostMoaVersion ) {

		// The name found is kept for its version and returned again while the same hostMoaVersion
		// is passed. Another version, or one that nothing matches, searches the list again; null
		// is returned when nothing matches.
		if( mFileName == null || mFileVersion != hostMoaVersion ) {
			// Cleared first, so a failed search for a new version leaves null instead of the
			// earlier version's file.
			mFileName = null;
			Log.i( LOG_TAG, "getVersionFileName, " + hostMoaVersion );
			Matcher matcher;

			String[] files = getAssetFiles();
			if ( files != null ) {
				for ( String name : files ) {
					matcher = mFilenamePattern.matcher( name );
					if ( matcher != null && matcher.matches() ) {
						String result = matcher.group( matcher.groupCount() );
						Log.d( LOG_TAG, "result: " + result + ", name: " + name );
						try {
							int moaVersion = Integer.parseInt( result );
							if( moaVersion == hostMoaVersion ) {
								Log.w( LOG_TAG, "file found: " + result + ", file: " + name );
								mFileName = name;
								mFileVersion = hostMoaVersion;
								// The first match in list order wins; later files with the same
								// version are ignored.
								break;
							}
						} catch ( NumberFormatException e ) {}
					}
				}
			}
		}
		return mFileName;
	}

	public String getLibName() {
		Log.i( LOG_TAG, "getLibName" );

		String libname = "armeabi";
		// Order matters: "armeabi-v7a" also contains "armeabi", so v7 is tested before v5, and x86
		// goes first. With no match the default "armeabi" stays.
		if ( cpuIsx86() ) {
			libname = "x86";
		} else {
			if ( cpuIsArmv7() ) {
				libname = "armeabi-v7a";
			} else {
				if ( cpuIsArmv5() ) {
					libname = "armeabi";
				}
			}
		}
		return libname;
	}

	private String getOldFileName() {
		return mBaseFileName + fileExt;
	}

	public static boolean cpuIsArmv7() {
		// Either the primary or secondary ABI counts, so a device listing v7a only as CPU_ABI2
		// still gets the v7a folder.
		return Build.CPU_ABI.contains( "armeabi-v7a" ) || Build.CPU_ABI2.contains( "armeabi-v7a" );
	}

	public static boolean cpuIsArmv5() {
		return Build.CPU_ABI.contains( "armeabi" ) || Build.CPU_ABI2.contains( "armeabi" );
	}

	public static boolean cpuIsx86() {
		// Only the primary ABI is checked for x86.
		return Build.CPU_ABI.contains( "x86" );
	}

	/**
	 * Opening and closing a stream is the presence test; any IOException counts as absent.
	 */
	public static boolean assetExists( Context context, final String filepath ) {
		Log.i( LOG_TAG, "assetExists: " + filepath );

		boolean bAssetOk = false;

		try {
			InputStream stream = context.getAssets().open( filepath );
			stream.close();
			bAssetOk = true;
		} catch ( FileNotFoundException e ) {
			Log.w( "IOUtilities", "assetExists failed: " + e.toString() );
		} catch ( IOException e ) {
			Log.w( "IOUtilities", "assetExists failed: " + e.toString() );
		}

		return bAssetOk;
	}

	/**
	 * Returns null on any exception, so callers must check the result.
	 */
	public PackageInfo getPackageInfo( Context context, int flag ) {
		PackageInfo info = null;
		PackageManager manager = context.getPackageManager();
		try {
			info = manager.getPackageInfo( context.getPackageName(), flag );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return info;
	}

}
