package app.zalvetia.reader;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** La actividad de arranque: el puente de Capacitor con el plug-in de Zalvetia. */
public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plug-ins are registered before the bridge is created in super.onCreate.
        registerPlugin(ZalvetiaPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
