// Stand-in for the image library's load target, a parameter type of ImageLoader.load and cancel.
package b0;

public class LoadTarget {
}
