/*
 * Exercises an effects content provider end to end under Robolectric, going through the
 * application's ContentResolver for queries, types, writes and file opens, and through the
 * in-process provider object where a direct call is needed. Small helpers build content URIs under
 * one authority, flatten a single cursor column into an array and read a whole opened asset as
 * UTF-8 text. The ABI tests overwrite static Build fields before each read, so the library file
 * served depends on the values set just before it.
 */
package com.aviary.android.feather.plugins.filters.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.aviary.android.feather.plugins.filters.original.EffectsProvider;

/** Reaches EffectsProvider through the application's ContentResolver, as a host app does. */
@RunWith( RobolectricTestRunner.class )
public class EffectsProviderTest {

	/**
	 * Must equal the authority the provider is registered under, or every resolver call below
	 * finds no provider.
	 */
	static final String AUTHORITY = "com.aviary.android.feather.plugins.filters.original.EffectsProvider";

	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();

	private static Uri uri( String path ) {
		return Uri.parse( "content://" + AUTHORITY + "/" + path );
	}

	/**
	 * Fills each slot by cursor position, so a row whose column is null leaves a null entry. Only
	 * usable for paths the provider answers with a cursor, because unknown paths make query return
	 * null.
	 */
	private String[] column( String path, String name ) {
		Cursor c = resolver.query( uri( path ), null, null, null, null );
		String[] values = new String[c.getCount()];
		while ( c.moveToNext() ) {
			values[c.getPosition()] = c.getString( c.getColumnIndexOrThrow( name ) );
		}
		c.close();
		return values;
	}

	/**
	 * The provider runs in this process, so the client hands back the provider instance itself.
	 * Calls on that instance skip the resolver, and its null results and exceptions reach the test
	 * unchanged.
	 */
	private EffectsProvider provider() {
		try ( ContentProviderClient client = resolver.acquireContentProviderClient( AUTHORITY ) ) {
			return (EffectsProvider) client.getLocalContentProvider();
		}
	}

	/**
	 * Reads exactly getLength() bytes, so the opened asset must report its length.
	 */
	private String read( String path ) throws Exception {
		AssetFileDescriptor fd = resolver.openAssetFileDescriptor( uri( path ), "r" );
		try ( InputStream in = fd.createInputStream() ) {
			return new String( in.readNBytes( (int) fd.getLength() ), "UTF-8" );
		}
	}

	/**
	 * Writes through reflection because CPU_ABI and CPU_ABI2 are final statics that the provider
	 * reads to pick a library folder.
	 */
	private static void setAbi( String abi, String abi2 ) {
		ReflectionHelpers.setStaticField( Build.class, "CPU_ABI", abi );
		ReflectionHelpers.setStaticField( Build.class, "CPU_ABI2", abi2 );
	}

	@Test
	public void queriesFileNames() {
		assertArrayEquals( new String[] { "liboriginal.smf" }, column( "filename/new", "filename" ) );
		assertArrayEquals( new String[] { "liboriginal_13_1.1.smf" }, column( "filename/13", "filename" ) );
		// the same provider asked for another version, then for one that no file has
		assertArrayEquals( new String[] { "liboriginal_12_1.0.smf" }, column( "filename/12", "filename" ) );
		// An unknown version still gives one row, with a null filename, rather than an empty
		// cursor.
		assertArrayEquals( new String[] { null }, column( "filename/99", "filename" ) );
	}

	@Test
	public void queriesSupportedVersionsAscending() {
		// One row per supported version, lowest first: 12, then 13.
		assertArrayEquals( new String[] { "12", "13" }, column( "versions/13", "version" ) );
	}

	@Test
	public void unknownUrisGiveNull() throws Exception {
		assertNull( resolver.query( uri( "other/1" ), null, null, null, null ) );
		assertNull( resolver.query( uri( "filepath/new" ), null, null, null, null ) );
		EffectsProvider provider = provider();
		// Only filepath paths open files; a filename path opens nothing.
		assertNull( provider.openAssetFile( uri( "filename/new" ), "r" ) );
		// a version that no file has
		assertThrows( FileNotFoundException.class, () -> provider.openAssetFile( uri( "filepath/99" ), "r" ) );
	}

	@Test
	public void typeOfBareAuthorityOnly() {
		// Only the bare authority has a directory type; any path under it has none.
		assertEquals( "vnd.android.cursor.dir/vnd.com.aviary.android.feather.plugins.filters.original.EffectsProvider",
				resolver.getType( Uri.parse( "content://" + AUTHORITY ) ) );
		assertNull( resolver.getType( uri( "filename/new" ) ) );
	}

	@Test
	public void isReadOnly() throws Exception {
		ContentValues values = new ContentValues();
		values.put( "filename", "x.smf" );
		// Writes change nothing: insert yields no URI, update and delete count zero rows, and the
		// final query still returns the same name.
		assertNull( resolver.insert( uri( "filename/new" ), values ) );
		assertEquals( 0, resolver.update( uri( "filename/new" ), values, null, null ) );
		assertEquals( 0, resolver.delete( uri( "filename/new" ), null, null ) );
		EffectsProvider provider = provider();
		assertNull( provider.openFile( uri( "filepath/new" ), "r" ) );
		assertArrayEquals( new String[] { "liboriginal.smf" }, column( "filename/new", "filename" ) );
	}

	@Test
	public void opensLibraryOfEachAbi() throws Exception {
		// Traced: primary x86 is served from x86. Primary armeabi with secondary armeabi-v7a is
		// served from armeabi-v7a. An empty secondary falls back to the armeabi folder.
		setAbi( "x86", "armeabi-v7a" );
		assertEquals( "placeholder effect library x86/liboriginal.smf\n", read( "filepath/new" ) );
		assertEquals( "placeholder effect library x86/liboriginal_12_1.0.smf\n", read( "filepath/12" ) );
		setAbi( "armeabi", "armeabi-v7a" );
		assertEquals( "placeholder effect library armeabi-v7a/liboriginal.smf\n", read( "filepath/new" ) );
		setAbi( "armeabi", "" );
		assertEquals( "placeholder effect library armeabi/liboriginal_12_1.0.smf\n", read( "filepath/12" ) );
	}

	@Test
	public void opensEffectsPackage() throws Exception {
		// This path opens a zip rather than a plain library, and its first entry is effects.txt.
		AssetFileDescriptor fd = resolver.openAssetFileDescriptor( uri( "proclist/1/effects/package" ), "r" );
		try ( ZipInputStream zip = new ZipInputStream( fd.createInputStream() ) ) {
			assertEquals( "effects.txt", zip.getNextEntry().getName() );
			assertEquals( "placeholder effects package\n", new String( zip.readAllBytes(), "UTF-8" ) );
		}
	}

	@Test
	public void helpersReadOwnPackage() {
		EffectsProvider provider = provider();
		// Version code 2 and name 1.1 are the test application's own package values.
		assertEquals( 2, provider.getApplicationVersionCode( context ) );
		assertEquals( "1.1", provider.getApplicationVersionName( context ) );
		assertEquals( "1.1", provider.getPackageInfo( context, 0 ).versionName );
		// The x86 library asset exists and a mips one does not, giving one true and one false
		// case.
		assertTrue( BaseEffectsContentProvider.assetExists( context, "libs/x86/liboriginal.smf" ) );
		assertFalse( BaseEffectsContentProvider.assetExists( context, "libs/mips/liboriginal.smf" ) );
	}

	@Test
	public void resourcesResolveAtRIds() throws Exception {
		Resources res = context.getResources();
		// Every field of every nested class in both R classes must resolve to a resource whose
		// type and entry name match the class and field names. This catches an id in one R class
		// pointing at another resource.
		for ( Class<?> r : new Class<?>[] { R.class, com.aviary.android.feather.plugins.filters.original.R.class } ) {
			for ( Class<?> type : r.getClasses() ) {
				for ( Field field : type.getFields() ) {
					int id = field.getInt( null );
					assertEquals( type.getSimpleName() + "/" + field.getName(), res.getResourceTypeName( id ) + "/" + res.getResourceEntryName( id ) );
				}
			}
		}
		// The plugin is flagged as a filter (1), while the sticker and tool flags add up to 0.
		assertEquals( 1, res.getInteger( R.integer.is_filter ) );
		assertEquals( 0, res.getInteger( R.integer.is_sticker ) + res.getInteger( R.integer.is_tool ) );
		assertEquals( 13, res.getInteger( com.aviary.android.feather.plugins.filters.original.R.integer.moa_version ) );
		assertEquals( "Sepia", res.getString( com.aviary.android.feather.plugins.filters.original.R.string.feather_plugin_filter_sepia_name ) );
		// The filters list starts with "thresh", and the stickers list is empty.
		assertEquals( "thresh", res.getStringArray( R.array.filters_list )[0] );
		assertEquals( 0, res.getStringArray( R.array.stickers_list ).length );
	}
}
