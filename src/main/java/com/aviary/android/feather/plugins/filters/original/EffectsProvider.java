package com.aviary.android.feather.plugins.filters.original;

import com.aviary.android.feather.plugins.filters.library.BaseEffectsContentProvider;

/**
 * Effects provider for this package; its authority is
 * <PACKAGENAME>.EffectsProvider, as set up by BaseEffectsContentProvider.
 */
public class EffectsProvider extends BaseEffectsContentProvider {

}
