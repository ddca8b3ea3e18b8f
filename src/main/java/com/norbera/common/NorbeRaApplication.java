package com.norbera.common;

/**
 * The application class the manifest names: App holds all the app-wide work and is abstract.
 */
public class NorbeRaApplication extends App
{
}
