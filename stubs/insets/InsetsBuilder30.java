// Stand-in for the window library's API 30 insets builder: same as the API 29 one here.
package insets;

public class InsetsBuilder30 extends InsetsBuilder29 {
}
