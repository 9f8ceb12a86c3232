package ru.galvalor.tv.stb;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

// Says that the TV service can't be reached; Back returns to MainActivity, which checks again
public class EmergencyScreen extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No logic here; the layout's text must mention Back, which the test checks.
        setContentView(R.layout.activity_emergency);
    }
}
