package com.jaldetor.base;

import d.c.a.o.a_2;

/**
 * Marker subclass with no members; everything it does comes from the base class.
 */
public class MyAppGlideModule extends a_2 {
}
