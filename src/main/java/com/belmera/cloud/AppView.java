package com.belmera.cloud;

import androidx.appcompat.app.AppCompatActivity;

/** The dedicated host's app list. */
public class AppView extends AppCompatActivity {
}
