package ru.galrinia.srsmpskh;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Start activity: shows BluetoothChatFragment.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Only on first creation; after a restore the fragment manager brings the fragment back
        // itself, and adding it again would give two.
        if (savedInstanceState == null) {
            // Выполняем транзакцию сразу: без Bluetooth фрагмент закрывает Activity ещё в onCreate
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new BluetoothChatFragment())
                    .commit();
            getSupportFragmentManager().executePendingTransactions();
        }
    }
}
