/*
 * Empty AppGlideModule subclass that overrides none of Glide's configuration hooks.
 */
package com.jaldetor.base;

import com.bumptech.glide.module.AppGlideModule;

public class MyAppGlideModule extends AppGlideModule {
}
