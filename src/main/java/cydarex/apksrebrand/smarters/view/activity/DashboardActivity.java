/*
 * Shows the dashboard: onCreate inflates whatever layout id MilariaSyncHelper returns, then hands
 * the activity to the same helper to customize it, after the layout has been set.
 */
package cydarex.apksrebrand.smarters.view.activity;

import android.app.Activity;
import android.os.Bundle;

import br.melmedor.rrhdsm.MilariaSyncHelper;

public class DashboardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MilariaSyncHelper.getDashboardLayoutId(this));
        MilariaSyncHelper.applyDashboardCustomizations(this);
    }
}
