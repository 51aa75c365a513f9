/*
 * Shows the current port in one field and returns the edited value to its caller through
 * setResult. It finishes only on a non-empty entry.
 */
package com.example.gaugeupdater;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Edits the server port. It comes in and goes back as the int extra "IP_PORT".
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText mEtPort;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        mEtPort = findViewById(R.id.et_port);
        // 18191 appears when the caller sent no port.
        mEtPort.setText(String.valueOf(getIntent().getIntExtra("IP_PORT", 18191)));
        findViewById(R.id.bt_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The value is trimmed, so input of only spaces counts as empty and is refused with a
        // toast.
        String port = mEtPort.getText().toString().trim();
        if (TextUtils.isEmpty(port)) {
            Toast.makeText(this, getString(R.string.port_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent data = new Intent();
        // parseInt throws NumberFormatException on anything that is not a decimal int.
        data.putExtra("IP_PORT", Integer.parseInt(port));
        setResult(RESULT_OK, data);
        finish();
    }
}
