package com.zenvonia.BaseESNApp;

/**
 * A marker interface with no methods.
 */
public interface Marker
{
}
