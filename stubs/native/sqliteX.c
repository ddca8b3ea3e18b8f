/* Stand-in for the native library "sqliteX" that App loads at class init (System.loadLibrary).
   The app's database code runs over android.database.sqlite, so the library only has to load;
   the build compiles this file into target/native/libsqliteX.so for the JVM under Robolectric. */

/* JNI_OnLoad answers the JNI version it needs: JNI_VERSION_1_6. */
int JNI_OnLoad(void *vm, void *reserved)
{
    return 0x00010006;
}
