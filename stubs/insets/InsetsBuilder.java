// Stand-in for the window library's insets builder (before API 29): builds a state without platform insets.
package insets;

public class InsetsBuilder {
    public WindowInsetsState build() {
        return new WindowInsetsState(null);
    }
}
