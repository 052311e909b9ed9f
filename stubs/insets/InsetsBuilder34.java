// Stand-in for the window library's API 34 insets builder: same as the API 30 one here.
package insets;

public class InsetsBuilder34 extends InsetsBuilder30 {
}
