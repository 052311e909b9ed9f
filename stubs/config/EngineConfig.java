// Stand-in for the Flutter loader's application settings (FlutterApplicationInfo).
package config;

/**
 * Holds five settings; Flutter's FlutterApplicationInfo also has VM and isolate snapshot names.
 */
public class EngineConfig {
    public final String aotSharedLibraryName;
    public final String flutterAssetsDir;
    public final String domainNetworkPolicy;
    public final String nativeLibraryDir;
    public final boolean automaticallyRegisterPlugins;

    public EngineConfig(String aotSharedLibraryName, String flutterAssetsDir, String domainNetworkPolicy,
            String nativeLibraryDir, boolean automaticallyRegisterPlugins) {
        this.aotSharedLibraryName = aotSharedLibraryName;
        this.flutterAssetsDir = flutterAssetsDir;
        this.domainNetworkPolicy = domainNetworkPolicy;
        this.nativeLibraryDir = nativeLibraryDir;
        this.automaticallyRegisterPlugins = automaticallyRegisterPlugins;
    }
}
