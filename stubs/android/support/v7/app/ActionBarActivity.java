/* Stand-in for appcompat's ActionBarActivity, which no served appcompat has beside the generic
 * findViewById: it was AppCompatActivity under its old name. */
package android.support.v7.app;

public class ActionBarActivity extends AppCompatActivity {
}
