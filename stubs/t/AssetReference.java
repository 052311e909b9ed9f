// Stand-in for the image library's asset reference, a parameter type of ImageLoader.load.
package t;

public class AssetReference {
}
