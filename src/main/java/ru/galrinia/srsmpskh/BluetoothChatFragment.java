/*
 * Connects over Bluetooth to an adapter that takes text commands ending in a carriage return. It
 * sends one fixed chain of commands to read fault codes and another to clear them, then lists the
 * decoded results. A button click sends the first command of a chain. Each reply comes back
 * through mHandler as MESSAGE_READ, and AnalysMess then writes the next command and parses the
 * reply's hex text into ReadData. The flags ReadError and ClearError and the indices nCmdElmInit
 * and nCmd14FF00 carry the chain state from one reply to the next. onViewCreated must bind the
 * views before setupChat runs, either from onStart or after Bluetooth is enabled, because
 * setupChat attaches adapters and listeners to them.
 */
package ru.galrinia.srsmpskh;

import android.app.ActionBar;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ru.galrinia.common.logger.Log;

public class BluetoothChatFragment extends Fragment {

    private static final String TAG = "BluetoothChatFragment"; //Tag for Log

    //инициализация кнопка. (Кнопка чтения ошибок)
    public  Button            mSendButton;

    //инициализация кнопка. (Кнопка сброса ошибок)
    public  Button            btnClearError;

    //инициализация интерфейса. (Отображение ошибок)
    public  ListView          listViewErrors;

    //инициализация интерфейса. (Для отладочный сообщений)
    private ListView          mConversationView;

    //инициализация интерфейса. (Линейный лайоут Чтения ошибок)
    public  LinearLayout      readLayout;

    public boolean readAnswer = true;

    /**
     * False while the read chain is active: each reply then makes AnalysMess send the next read
     * command. Only a click on the clear button sets it back to true.
     */
    public boolean ReadError = true;

    /**
     * False while the clear chain is active. AnalysMess sets it back to true after the last clear
     * command has been answered.
     */
    public boolean ClearError = true;

    /**
     * Index into CmdElmInit of the command sent most recently. It is not reset when a read starts,
     * so only the first read begins at index 0; later reads resume wherever the loop stopped.
     */
    public int nCmdElmInit = 0;

    /**
     * Index into Cmd14FF00 of the clear command sent most recently. AnalysMess puts it back to 0
     * when the chain ends.
     */
    public int nCmd14FF00 = 0;

    //Команды инициализации ELM и чтения ошибок
    public String[]  CmdElmInit = {"ATZ", "ATE1", "ATSP5", "ATD0", "ATSW00", "ATSH8158F1", "ATE0", "1092", "3E", "1800FF00"};

    //Команды для сброса ошибок
    public String[]  Cmd14FF00 = {"ATSH8158F1", "1092", "14FF00"};

    //Инициализация интерфейса. (Временый массив)
    byte[] ReadData        = new byte[1024];

    //Инициализация интерфейса. (Временый массив)
    byte[] DataInterim     = new byte[1024];

    //Инициализация интерфейса. (Хранение данных при обнаружении ошибок)
    byte[] CountError      = new byte[4];

    //Признак смены иконки меню при подключении к Bluetooth
    public int colorIcon = 0;

    //Поле меню. Используеться для записи объекта меню
    public Menu menu;

    /**
     * Filled from MESSAGE_DEVICE_NAME and shown in the subtitle on STATE_CONNECTED, so it stays
     * null if the state change arrives before the name.
     */
    private String mConnectedDeviceName = null;

    private EditText mOutEditText;                  //инициализация интерфейса. (Строка для введения ошибок).
    /**
     * Backs the hidden debug list. It is cleared on each new connection and nothing else in this
     * class adds to it.
     */
    private ArrayAdapter<String> mConversationArrayAdapter;
    public  ArrayAdapter<String> listViewErrorsArrayAdapter;
    private StringBuffer         mOutStringBuffer;
    private BluetoothAdapter     mBluetoothAdapter;
    /**
     * Created by setupChat with mHandler, so every event from the connection arrives in
     * mHandler.handleMessage. While it is null, no chat session has been set up yet.
     */
    private BluetoothChatService mChatService;

    // Запросы желаемых Activity результат
    private static final int REQUEST_CONNECT_DEVICE_SECURE   = 1;
    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    /**
     * The three request codes let onActivityResult tell the secure scan, the insecure scan and the
     * enable prompt apart.
     */
    private static final int REQUEST_ENABLE_BT               = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's menu items would never be inflated, and mHandler needs
        // menu when it reports a connection.
        setHasOptionsMenu(true);

        //Получение локального адаптера Bluetooth
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        //Если адаптер нулевой, то bluetooth недоступен на устройстве и мы и не можем с ним работать.
        if (mBluetoothAdapter == null) {
            // Without an adapter there is nothing to talk to, so the hosting activity is closed.
            final Activity activity = getActivity();
            Toast.makeText(activity, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            activity.finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Если Bluetooth пока не включен, запрос на включение
        if (!mBluetoothAdapter.isEnabled()) {
            // The user's answer to this prompt comes back in onActivityResult under
            // REQUEST_ENABLE_BT, which runs setupChat if Bluetooth was turned on.
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            // Otherwise, setup the session
        } else {
            // The null check keeps setupChat to a single run, so a return from the background does
            // not create a second service or rebind the listeners.
            if (mChatService == null) setupChat();
        }
    }

    @Override
    public void onDestroy() {
        // Stopping the service here ends its connection when the fragment is destroyed.
        super.onDestroy();
        // Останавливаем сервисы Bluetooth
        if (mChatService != null) mChatService.stop();
    }

    /**
     * Starts a service that exists and is idle. Only STATE_NONE starts it, so a listening or
     * connected service is left alone.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Выполняем тест. Для того чтобы убедиться, что сервис возвращаеться.
        if (mChatService != null) {
            // Только, если текущее состояние соединения Bluetooth это STATE_NONE
            // запускаем соединение
            if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
                mChatService.start();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Only inflates the layout; the views are looked up in onViewCreated.
        return inflater.inflate(R.layout.fragment_bluetooth_chat, container, false);
    }

    /**
     * Binds the views and sets their starting visibility. It runs before onStart, so setupChat can
     * rely on these fields being set.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        //инициализация интерфейса. (Для отладочный сообщений)
        mConversationView  = (ListView)view.findViewById(R.id.in);

        //инициализация интерфейса. (Отображение ошибок)
        listViewErrors  = (ListView)view.findViewById(R.id.listViewErrors);

        //инициализация интерфейса. (Строка для введения ошибок)
        mOutEditText = (EditText)view.findViewById(R.id.edit_text_out);

        //инициализация интерфейса. (Линейный лайоут Чтения ошибок)
        readLayout        = (LinearLayout)view.findViewById(R.id.readLayout);

        //инициализация кнопка. (Кнопка чтения ошибок)
        mSendButton = (Button)view.findViewById(R.id.button_send);

        //инициализация кнопка. (Кнопка сброса ошибок)
        btnClearError    = (Button)view.findViewById(R.id.btnClearError);

        //Кнопка сброса ошибок неактивна до чтения ошибок
        btnClearError.setClickable(false);

        // Half transparency is the visual sign that clearing is not yet available; the read
        // button's delayed task restores full opacity.
        btnClearError.setAlpha(0.5f);

        //Скрываем отладочные элементы интерфейса.
        mConversationView.setVisibility(View.GONE);

        // The debug list and the text field stay hidden. The read and clear listeners keep the
        // text field hidden each time they run.
        mOutEditText.setVisibility(View.GONE);

        //Показываем лайоут чтения ошибок
        LinearLayout layout = (LinearLayout)getActivity().findViewById(R.id.readLayout);
        // Looks up the same id as readLayout, but through the activity's view hierarchy instead of
        // the fragment view.
        layout.setVisibility(View.VISIBLE);
    }

    //Метод инициализации чата
    public void setupChat() {
        // Creates the list adapters, wires both buttons and the editor listener, and creates the
        // service. It is called once from onStart, or from onActivityResult after Bluetooth has
        // been enabled.
        Log.d(TAG, "setupChat()");

        //Адаптер для отладочных сообщений
        mConversationArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.message);

        //Адаптер для списка ошибок
        listViewErrorsArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.message);

        // устанавливаем адаптеры для ListView
        mConversationView.setAdapter(mConversationArrayAdapter);

        // устанавливаем адаптеры для ListView
        listViewErrors.setAdapter(listViewErrorsArrayAdapter);

        // Initialize the compose field with a listener for the return key
        mOutEditText.setOnEditorActionListener(mWriteListener);



        // Инициализация кнопки чтения ошибок с помощью прослушивание щелчка мыши
        mSendButton.setOnClickListener(new View.OnClickListener() {
            // Starts a read: ClearError true stops any clear chain, and ReadError false lets
            // AnalysMess walk CmdElmInit. Only this first command is sent here; each later one
            // goes out when the previous reply arrives.
            public void onClick(View v) {
            View view = getView();
                if (null != view) {
                    ClearError = true;
                    ReadError = false;

                    //Запускаем последовательность команд инициализации
                    sendMessage(CmdElmInit[nCmdElmInit]);

                    mOutEditText.setVisibility(View.GONE);
                    listViewErrors.setVisibility(View.VISIBLE);
                    // Clears the old list so it only holds results from this read.
                    listViewErrorsArrayAdapter.clear();

                    //Кнопку сброса ошибок делаем активной через 1,6 секунды
                    final Handler h = new Handler();
                    // This Handler is built on the UI thread during the click, so the task also
                    // runs there and may touch the button. The 1600 ms delay is fixed and does not
                    // wait for any reply.
                    h.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            btnClearError.setClickable(true);
                            btnClearError.setAlpha(1f);
                        }
                    }, 1600);
                }
            }
        });

        // Инициализация кнопки сброса ошибок с помощью прослушивание щелчка мыши
        btnClearError.setOnClickListener(new View.OnClickListener() {
            // Starts a clear: ReadError true stops the read loop, and ClearError false lets
            // AnalysMess send the rest of Cmd14FF00 one reply at a time.
            public void onClick(View v) {
                View view = getView();
                if (null != view) {
                    ReadError = true;
                    ClearError = false;
                    // nCmd14FF00 is 0 unless an earlier clear chain was cut short, so this
                    // normally sends the first clear command.
                    sendMessage(Cmd14FF00[nCmd14FF00]);
                    listViewErrors.setVisibility(View.VISIBLE);
                    listViewErrorsArrayAdapter.clear();
                    mOutEditText.setVisibility(View.GONE);
                }
            }
        });
        // setOnClickListener снова делает кнопку активной: до чтения ошибок она неактивна
        btnClearError.setClickable(false);

        // Инициализация BluetoothChatService для конфигурации соединения
        mChatService = new BluetoothChatService(getActivity(), mHandler);

        // Инициализация буфера
        mOutStringBuffer = new StringBuffer("");
    }

    /**
     * Asks the user for 300 seconds of discoverability, but only when the adapter is not already
     * connectable and discoverable.
     */
    private void ensureDiscoverable() {
        // проверяем, не включено ли в устройстве Discoverable
        if (mBluetoothAdapter.getScanMode() !=
                BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            // если нет, запускаем Discoverable
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            startActivity(discoverableIntent);
        }
    }

    /////Отправка сообщения///////////////////////////////
    public void sendMessage(String message) {
        // Проверка подключения
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            // When the link is down nothing is sent, so no reply arrives to move a command chain
            // forward, even though the caller has already changed the flags.
            Toast.makeText(getActivity(), R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        ////// Проверяем есть ли что послать и получаем сообщение байт и шлем его
    String send = message + "\r";
        // The appended carriage return ends each command, and it makes the string at least one
        // character long.
        if (send.length() >= 0) {
            mChatService.write(send.getBytes());
        }
    }

    // Слушатель строки ввода: отправка сообщения по клавише Enter
    private TextView.OnEditorActionListener mWriteListener
            = new TextView.OnEditorActionListener() {
        // Sends the field's text when Enter is released. The && test reads event only when
        // actionId is IME_NULL.
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // Если нажат ActionДействие и Key Up, отправляем сообщение.
            if (actionId == EditorInfo.IME_NULL
                    && event.getAction() == KeyEvent.ACTION_UP) {

                String message = view.getText().toString();
                sendMessage(message);
            }

            // Returning true consumes every editor action, including those that sent nothing.
            return true;
        }

    };
    // Установка подзаголовка ActionBar
private void setStatus(int resId) {
    // Does nothing while the fragment is detached or the activity has no platform action bar.
    final Activity activity = getActivity();
    if (null == activity) return;

    final ActionBar actionBar = activity.getActionBar();
    if (null == actionBar) return;

    actionBar.setSubtitle(resId);
}

    /**
     * Same guards as the resource-id overload; this one takes already-formatted text, such as the
     * connected device name.
     */
    private void setStatus(CharSequence subTitle) {
        final Activity activity = getActivity();
        if (null == activity) return;

        final ActionBar actionBar = activity.getActionBar();
        if (null == actionBar) return;

        actionBar.setSubtitle(subTitle);
    }

// Преобразование ASCII hex-строки (по 3 символа на байт) в массив байт
    public void ASChexArray(byte[] inbuf, byte[] outbuf, int bytesread) {
        // Turns text such as "1A 2B " into bytes 0x1A, 0x2B. Each group is two hex characters
        // followed by one separator, so x moves three places per output byte and k counts the
        // bytes written.
        int k = 0;
        int x;
        byte a, b;
        // The bytesread - 1 bound keeps inbuf[x + 1] inside the count of bytes read.
        for (x = 0; x < bytesread - 1; x = x + 2) {
            a = inbuf[x];
            b = inbuf[x + 1];
            // ASCII '0' to '9' (0x30 to 0x39) become 0 to 9 by keeping the low nibble.
            if (a >= 0x30 && a <= 0x39)
                a &= 0x0F;
            if (b >= 0x30 && b <= 0x39)
                b &= 0x0F;

            // ASCII 'A' to 'F' (0x41 to 0x46) become 10 to 15 by subtracting 0x37; for example,
            // 0x41 - 0x37 = 0x0A. Lower-case letters and other characters are not changed.
            byte temp = 0x41;
            for (; temp <= 0x46; temp++) {
                if (a == temp) {
                    a = (byte) (a - 0x37);
                }
                if (b == temp) {
                    b = (byte) (b - 0x37);
                }
            }
            // Example for "1A": a becomes 0x01 and is shifted to 0x10, b becomes 0x0A, so the
            // output byte is 0x1A.
            a = (byte) (a << 4);
            b = (byte) (b & 0x0F);
            outbuf[k] = (byte) (a + b);
            k++;
            // Together with the loop's x + 2, this skips the separator after each pair.
            x++; //пропускаем разделитель
        }
    }

    // Склеивает многострочный ответ в одну строку, удаляя по 4 символа в начале каждой строки

    public void MultiStrOneStrResponse(byte[] inbuf) {

        // Compacts a multi-line reply in place. At each of eight positions it shifts the tail of
        // the buffer left four times, which removes four characters at that point.
        int i;
        int j;

        // Each inner pass moves inbuf[i + 1] to inbuf[i] for i from 18 to 254, dropping one
        // character at index 18. Four passes drop four characters.
        for (j = 0; j < 4; j++) {
            for(i = 18; i<255;i++){
                inbuf[i] = inbuf[i+1];
            }
        }

        // The positions go up by 21 (18, 39, 60 and so on) because each one is counted in the
        // buffer already shortened by the passes before it. Only indices 0 to 255 are touched.
        for (j = 0; j < 4; j++) {
            for(i = 39; i<255;i++){
                inbuf[i] = inbuf[i+1];
            }
        }

        for (j = 0; j < 4; j++) {
            for(i = 60; i<255;i++){
                inbuf[i] = inbuf[i+1];
            }
        }

        for (j = 0; j < 4; j++) {
            for(i = 81; i<255;i++){
                inbuf[i] = inbuf[i+1];
            }
        }

        for (j = 0; j < 4; j++) {
            for(i = 102; i<255;i++){
                inbuf[i] = inbuf[i+1];
            }
        }

        for (j = 0; j < 4; j++) {
            for(i = 123; i<255;i++){
                inbuf[i] = inbuf[i+1];
            }
        }

        for (j = 0; j < 4; j++) {
            for(i = 144; i<255;i++){
                inbuf[i] = inbuf[i+1];
            }
        }

        for (j = 0; j < 4; j++) {
            for(i = 165; i<255;i++){
                inbuf[i] = inbuf[i+1];
            }
        }

    }


// Обработка результатов запущенных Activity
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A result whose request code is not listed here is ignored.
    switch (requestCode) {
        case REQUEST_CONNECT_DEVICE_SECURE:
            // Когда Устройство ЛистView возвращает список для подключения
            if (resultCode == Activity.RESULT_OK) {
                // Получаем MAC адрес устройства
                connectDevice(data, true);
            }
            break;
        case REQUEST_CONNECT_DEVICE_INSECURE:
            // Когда Устройство ЛистView возвращает список для подключения
            if (resultCode == Activity.RESULT_OK) {
                // The insecure scan goes down the same path as the secure one, with the flag set
                // to false.
                connectDevice(data, false);
            }
            break;
        case REQUEST_ENABLE_BT:
            // Когда запрос Bluetooth возвращается
            if (resultCode == Activity.RESULT_OK) {
                // Включаем bluetooth сессию
                setupChat();
            } else {
                // Bluetooth не был включен или произошла ошибка, просто завершить.
                Toast.makeText(getActivity(), R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                // Without Bluetooth the fragment cannot work, so declining the prompt closes the
                // activity.
                getActivity().finish();
            }
        }
    }

    /**
     * Reads the address that the device list returned, resolves it and hands the device to the
     * service. getRemoteDevice throws IllegalArgumentException for a malformed address.
     */
    private void connectDevice(Intent data, boolean secure) {
    // Получить MAC адрес устройства
    String address = data.getExtras()
            .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
    // Получить устройство
    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
    // Попытка соединения с устройством
    mChatService.connect(device, secure);
}

//ВЫПАДАЮЩЕЕ МЕНЮ ДЕЙСТВИЙ
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.bluetooth_chat, menu);
        // Keeps the menu so mHandler can change the first item's icon when a connection is made.
        this.menu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both scan items open the same device list; only the request code differs, and it picks
        // secure or insecure in onActivityResult.
        Intent serverIntent = null;
        switch (item.getItemId()) {
            case R.id.secure_connect_scan: {
                // Запускаем Activity Устройство ЛистView
                // чтобы найти устройства и отправить результат
                serverIntent = new Intent(getActivity(), DeviceListActivity.class);
                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
                return true;
            }
            case R.id.insecure_connect_scan: {
                // Запускаем Activity Устройство ЛистView
                // тот, чтобы найти устройства и отправить результат
                serverIntent = new Intent(getActivity(), DeviceListActivity.class);
                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_INSECURE);
                return true;
            }
            case R.id.discoverable: {
                // Убедитесь, что эта форма является доступной для обнаружения
                ensureDiscoverable();
                return true;
            }
        }
        // Returning false for other items lets the host activity or other fragments handle them.
        return false;
    }

    // Этот обработчик используется, чтобы получить информацию обратно к основной деятельности
    public final Handler mHandler = new Handler() {
        // Receives the service's events on the thread that owns this Handler and sends each type
        // to the status bar, toasts or the reply parser.
        @Override
        public void handleMessage(Message msg) {
            // Сохраняет Activity, чтобы избежать многочисленных поисков,  с ней связанным
            final FragmentActivity activity = getActivity();

            switch (msg.what) {
                case BluetoothChatService.MESSAGE_STATE_CHANGE: // смена состояния соединения
                    //// Здесь описаны статусы возможных соединений///
                    switch (msg.arg1) {
                        // Выполнено удачное соединение Bluetooth
                        case BluetoothChatService.STATE_CONNECTED:
                            // Relies on onCreateOptionsMenu having already stored menu, because
                            // menu.getItem(0) is called without a null check.
                            setStatus(getString(R.string.title_connected_to, mConnectedDeviceName));
                            //Изменяем иконку и цвет при подключении//
                            menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.ic_action_device_access_bluetooth));
                            colorIcon = 1;
                            //// Очищаем строку и поле ListView, при новом подключении////
                            mConversationArrayAdapter.clear();
                            break;
                        // В процессе попытки подключиться
                        case BluetoothChatService.STATE_CONNECTING:
                            setStatus(R.string.title_connecting);
                            break;
                        //Статус Bluetooth: ожидание входящего соединения
                        case BluetoothChatService.STATE_LISTEN:
                            //Статус Bluetooth соединение не выполнено или его не удалось установить.
                            case BluetoothChatService.STATE_NONE:
                            // STATE_LISTEN falls through to here, so both listening and idle show
                            // the not-connected subtitle.
                            setStatus(R.string.title_not_connected);
                            if (colorIcon > 0) {
                                colorIcon = 0;
                            }
                            break;
                    }
                    break;

                case BluetoothChatService.MESSAGE_WRITE: // отправлено сообщение
                    break;
                case BluetoothChatService.MESSAGE_READ: { // получено сообщение
                    // The buffer comes from the service in msg.obj and is read only within the
                    // arg1 bytes passed on below.
                    byte[] readBuf = (byte[]) msg.obj;
                    //анализируем полученный ответ
                    // Only the first arg1 bytes of readBuf are valid, and AnalysMess uses that
                    // count as its length.
                    AnalysMess(readBuf, msg.arg1);
                    break;
                }
                case BluetoothChatService.MESSAGE_DEVICE_NAME: // имя устройства
                    // Сохраняем имя подключеного устройства
                    mConnectedDeviceName = msg.getData().getString("device_name");
                    if (null != activity) {
                        Toast.makeText(activity, "Connected to "
                                + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case BluetoothChatService.MESSAGE_TOAST: // всплывающее сообщение
                    if (null != activity) {
                        Toast.makeText(activity, msg.getData().getString("toast"),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }

        // Handles one reply. First it moves whichever command chain is active forward by writing
        // its next command, then it decodes the reply text into ReadData and updates the error
        // list. It always returns true.
        public boolean AnalysMess(byte[] readBuf, int bytes){

            if (!ReadError){
                // After the ten commands have been sent in turn, the index is set to 5, so the
                // next reply sends CmdElmInit[6]. From then on the last four commands repeat for
                // as long as ReadError stays false.
                nCmdElmInit++;
                if (nCmdElmInit < CmdElmInit.length) {
                    String p = CmdElmInit[nCmdElmInit] + "\r";
                    mChatService.write(p.getBytes());
                }
                if (nCmdElmInit == CmdElmInit.length){nCmdElmInit = 5;}
            }

            if (!ClearError){
                // With three commands, replies to indices 0 and 1 send indices 1 and 2. The reply
                // to index 2 takes the count to 3, which falls to the else branch and ends the
                // chain.
                nCmd14FF00++;
                if (nCmd14FF00 < Cmd14FF00.length){
                    String p = Cmd14FF00[nCmd14FF00] + "\r";
                    mChatService.write(p.getBytes());
                    readAnswer = true;
                }
                else {
                    nCmd14FF00 = 0;
                    ClearError = true;
                }
            }

            // Matches the ASCII characters '7' and 'F' at positions 0 and 1, '1' and '4' at 3 and
            // 4, and '7' and '8' at 6 and 7; positions 2 and 5 are not checked. The reply starts
            // with a digit, so the parser below also handles it.
            if ((readBuf[0] == 0x37) && (readBuf[1] == 0x46) && (readBuf[3] == 0x31) && (readBuf[4] == 0x34) && (readBuf[6] == 0x37) && (readBuf[7] == 0x38)) {
                listViewErrorsArrayAdapter.clear();
                listViewErrorsArrayAdapter.add("Удаление ошибок выполнено.");
                listViewErrorsArrayAdapter.add("Проведите повторное чтение ошибок.");

                ReadData[0] =  0;
            }

            // A first character from '1' to '9' is parsed as a single line. A '0' first means the
            // multi-line path, which drops the first eight characters and removes the
            // four-character line prefixes before parsing.
            if ((readBuf[0] >= 0x31) & (readBuf[0] <= 0x39)) {
                ASChexArray(readBuf, ReadData, bytes);
            } else
            if (readBuf[0] == 0x30) {
                // Reads readBuf[i + 8] for every i below bytes, so the buffer must hold at least
                // bytes + 8 entries. ASChexArray then gets the full count bytes, not bytes - 8.
                for(int i = 0; i < bytes; i++){
                    DataInterim[i] = readBuf[i+8];
                }
                MultiStrOneStrResponse(DataInterim);
                ASChexArray(DataInterim,ReadData, bytes);
            }

            // Matches the ASCII text "NO" at the start of a reply and replaces the list with a
            // single message.
            if ((readBuf[0] == 0x4E) && (readBuf[1] == 0x4F)){
                listViewErrorsArrayAdapter.clear();
                listViewErrorsArrayAdapter.add("Нет ответа от ЭБУ.");
            }


            // Here and below, the branches test the first decoded byte, not the raw text, so they
            // only see replies parsed in this call or values left in ReadData by an earlier one.
            if (ReadData[0] == 0x54) {
                listViewErrorsArrayAdapter.clear();
                listViewErrorsArrayAdapter.add("Удаление ошибок выполнено.");
                listViewErrorsArrayAdapter.add("Проведите повторное чтение ошибок.");
            }

            if (ReadData[0] == 0x58) {
                // Set after this call has already sent its next read command. The next reply
                // raises it to 5 and resends CmdElmInit[5], which restarts the loop from that
                // command.
                nCmdElmInit = 4;
                CountError[0] = ReadData[1];
                listViewErrorsArrayAdapter.clear();
                // The count shows only when it is between 0 and 15. The loop uses only the low
                // nibble, so a count byte of 0x12 shows no count and lists two entries.
                if ((0 <= CountError[0]) & (15 >= CountError[0])){
                    listViewErrorsArrayAdapter.add("Найдено ошибок:   "+Integer.toString(CountError[0]));
                }
                // каждая ошибка занимает 3 байта: 2 байта кода и байт статуса
                for (int i = 2; i < (0xF&CountError[0]) * 3 + 1; i += 3) {
                    // The loop bound is count * 3 + 1: a count of 2 gives i = 2 and 5, and a count
                    // of 0 gives no iterations. The third byte of each entry is skipped.
                    int high,low,code;
                    high = ReadData[i]&0xFF;
                    low = ReadData[i+1]&0xFF;
                    // Bytes 0x94 and 0x00 combine to 0x9400. Masking each with 0xFF stops sign
                    // extension, which would otherwise turn 0x94 into a negative int.
                    code = (high << 8)|low;
                    // The named cases follow the same layout as the default branch: 0x9400 would
                    // format as "B1400", which is the name of the resource used for it.
                    switch (code){
                        case 0x9400: listViewErrorsArrayAdapter.add(getString(R.string.B1400)); break;
                        case 0x9401: listViewErrorsArrayAdapter.add(getString(R.string.B1401)); break;
                        case 0x9402: listViewErrorsArrayAdapter.add(getString(R.string.B1402)); break;
                        case 0x9403: listViewErrorsArrayAdapter.add(getString(R.string.B1403)); break;
                        case 0x9404: listViewErrorsArrayAdapter.add(getString(R.string.B1404)); break;
                        case 0x9405: listViewErrorsArrayAdapter.add(getString(R.string.B1405)); break;
                        case 0x9410: listViewErrorsArrayAdapter.add(getString(R.string.B1410)); break;
                        case 0x9411: listViewErrorsArrayAdapter.add(getString(R.string.B1411)); break;
                        case 0x9412: listViewErrorsArrayAdapter.add(getString(R.string.B1412)); break;
                        case 0x9413: listViewErrorsArrayAdapter.add(getString(R.string.B1413)); break;
                        case 0x9414: listViewErrorsArrayAdapter.add(getString(R.string.B1414)); break;
                        case 0x9415: listViewErrorsArrayAdapter.add(getString(R.string.B1415)); break;
                        case 0x9420: listViewErrorsArrayAdapter.add(getString(R.string.B1420)); break;
                        case 0x9421: listViewErrorsArrayAdapter.add(getString(R.string.B1421)); break;
                        case 0x9422: listViewErrorsArrayAdapter.add(getString(R.string.B1422)); break;
                        case 0x9423: listViewErrorsArrayAdapter.add(getString(R.string.B1423)); break;
                        case 0x9424: listViewErrorsArrayAdapter.add(getString(R.string.B1424)); break;
                        case 0x9425: listViewErrorsArrayAdapter.add(getString(R.string.B1425)); break;
                        case 0x9426: listViewErrorsArrayAdapter.add(getString(R.string.B1426)); break;
                        case 0x9427: listViewErrorsArrayAdapter.add(getString(R.string.B1427)); break;
                        case 0x9428: listViewErrorsArrayAdapter.add(getString(R.string.B1428)); break;
                        case 0x9429: listViewErrorsArrayAdapter.add(getString(R.string.B1429)); break;
                        case 0x9430: listViewErrorsArrayAdapter.add(getString(R.string.B1430)); break;
                        case 0x9431: listViewErrorsArrayAdapter.add(getString(R.string.B1431)); break;
                        case 0x9432: listViewErrorsArrayAdapter.add(getString(R.string.B1432)); break;
                        case 0x9433: listViewErrorsArrayAdapter.add(getString(R.string.B1433)); break;
                        case 0x9434: listViewErrorsArrayAdapter.add(getString(R.string.B1434)); break;
                        case 0x9435: listViewErrorsArrayAdapter.add(getString(R.string.B1435)); break;
                        case 0x9436: listViewErrorsArrayAdapter.add(getString(R.string.B1436)); break;
                        case 0x9437: listViewErrorsArrayAdapter.add(getString(R.string.B1437)); break;
                        case 0x9438: listViewErrorsArrayAdapter.add(getString(R.string.B1438)); break;
                        case 0x9439: listViewErrorsArrayAdapter.add(getString(R.string.B1439)); break;
                        case 0x9440: listViewErrorsArrayAdapter.add(getString(R.string.B1440)); break;
                        case 0x9441: listViewErrorsArrayAdapter.add(getString(R.string.B1441)); break;
                        case 0x9442: listViewErrorsArrayAdapter.add(getString(R.string.B1442)); break;
                        case 0x9443: listViewErrorsArrayAdapter.add(getString(R.string.B1443)); break;
                        case 0x9444: listViewErrorsArrayAdapter.add(getString(R.string.B1444)); break;
                        case 0x9445: listViewErrorsArrayAdapter.add(getString(R.string.B1445)); break;
                        case 0x9450: listViewErrorsArrayAdapter.add(getString(R.string.B1450)); break;
                        case 0x9451: listViewErrorsArrayAdapter.add(getString(R.string.B1451)); break;
                        case 0x9452: listViewErrorsArrayAdapter.add(getString(R.string.B1452)); break;
                        case 0x9453: listViewErrorsArrayAdapter.add(getString(R.string.B1453)); break;
                        case 0x9454: listViewErrorsArrayAdapter.add(getString(R.string.B1454)); break;
                        case 0x9455: listViewErrorsArrayAdapter.add(getString(R.string.B1455)); break;
                        case 0x9466: listViewErrorsArrayAdapter.add(getString(R.string.B1466)); break;
                        case 0x9467: listViewErrorsArrayAdapter.add(getString(R.string.B1467)); break;
                        case 0x9468: listViewErrorsArrayAdapter.add(getString(R.string.B1468)); break;
                        case 0x9469: listViewErrorsArrayAdapter.add(getString(R.string.B1469)); break;
                        case 0x9476: listViewErrorsArrayAdapter.add(getString(R.string.B1476)); break;
                        case 0x9477: listViewErrorsArrayAdapter.add(getString(R.string.B1477)); break;
                        case 0x9478: listViewErrorsArrayAdapter.add(getString(R.string.B1478)); break;
                        case 0x9479: listViewErrorsArrayAdapter.add(getString(R.string.B1479)); break;
                        case 0x9496: listViewErrorsArrayAdapter.add(getString(R.string.B1496)); break;
                        case 0x9497: listViewErrorsArrayAdapter.add(getString(R.string.B1497)); break;
                        case 0x9498: listViewErrorsArrayAdapter.add(getString(R.string.B1498)); break;
                        case 0x9499: listViewErrorsArrayAdapter.add(getString(R.string.B1499)); break;
                        case 0x9509: listViewErrorsArrayAdapter.add(getString(R.string.B1509)); break;
                        case 0x9519: listViewErrorsArrayAdapter.add(getString(R.string.B1519)); break;
                        case 0x9550: listViewErrorsArrayAdapter.add(getString(R.string.B1550)); break;
                        case 0x9551: listViewErrorsArrayAdapter.add(getString(R.string.B1551)); break;
                        case 0x9557: listViewErrorsArrayAdapter.add(getString(R.string.B1557)); break;
                        case 0x9595: listViewErrorsArrayAdapter.add(getString(R.string.B1595)); break;
                        case 0x9596: listViewErrorsArrayAdapter.add(getString(R.string.B1596)); break;
                        case 0x9597: listViewErrorsArrayAdapter.add(getString(R.string.B1597)); break;
                        case 0x9598: listViewErrorsArrayAdapter.add(getString(R.string.B1598)); break;
                        case 0x9599: listViewErrorsArrayAdapter.add(getString(R.string.B1599)); break;
                        case 0x9600: listViewErrorsArrayAdapter.add(getString(R.string.B1600)); break;
                        case 0x9601: listViewErrorsArrayAdapter.add(getString(R.string.B1601)); break;
                        case 0x9602: listViewErrorsArrayAdapter.add(getString(R.string.B1602)); break;
                        case 0x9603: listViewErrorsArrayAdapter.add(getString(R.string.B1603)); break;
                        case 0x9604: listViewErrorsArrayAdapter.add(getString(R.string.B1604)); break;
                        case 0x9605: listViewErrorsArrayAdapter.add(getString(R.string.B1605)); break;
                        case 0x9606: listViewErrorsArrayAdapter.add(getString(R.string.B1606)); break;
                        case 0x9607: listViewErrorsArrayAdapter.add(getString(R.string.B1607)); break;
                        case 0x9608: listViewErrorsArrayAdapter.add(getString(R.string.B1608)); break;
                        case 0x9609: listViewErrorsArrayAdapter.add(getString(R.string.B1609)); break;
                        case 0x9610: listViewErrorsArrayAdapter.add(getString(R.string.B1610)); break;
                        case 0x9611: listViewErrorsArrayAdapter.add(getString(R.string.B1611)); break;
                        case 0x9612: listViewErrorsArrayAdapter.add(getString(R.string.B1612)); break;
                        case 0x9613: listViewErrorsArrayAdapter.add(getString(R.string.B1613)); break;
                        case 0x9614: listViewErrorsArrayAdapter.add(getString(R.string.B1614)); break;
                        default:
                            // Splits the code into a 12-bit number and a top nibble. For example,
                            // 0xD005 gives system 0xD and number 0x005.
                            int number = (code&0xFFF);
                            int system = (code&0xF000)>>12;
                            String prefix = "";
                            String codeERR = "";
                            // Pads the number to three hex digits, and %S makes the letters upper
                            // case. So 0x5 becomes "005" and 0x1a becomes "01A".
                            if (number <= 0xF) {
                                codeERR = String.format("%S", "00" + Integer.toHexString(number));
                            }
                            if (((number <= 0xFF & number >= 0x10))) {
                                codeERR = String.format("%S", "0" + Integer.toHexString(number));
                            }
                            if ((number >= 0x100))
                                codeERR = String.format("%S", Integer.toHexString(number));
                            // Each group of four values of the top nibble maps to one letter, and
                            // the offset within the group becomes the digit. So 0xD gives "U1",
                            // and 0xD005 is listed as "U1005".
                            if ((system <= 3 & system >= 0)) {
                                prefix += "P" + Integer.toString(system);
                            }
                            if ((system <= 7 & system >= 4)) {
                                prefix += "C" + Integer.toString(system-4);
                            }
                            if ((system <= 0xB & system >= 8)) {
                                prefix += "B" + Integer.toString(system-8);
                            }
                            if ((system <= 0xF & system >= 0xC)) {
                                prefix += "U" + Integer.toString(system-0xC);
                            }
                            listViewErrorsArrayAdapter.add(prefix + codeERR + " - Нет описания кода ошибки.");
                            break;
                    }
                }
            }

            // Resetting the first decoded byte stops a later reply that is not parsed, such as
            // "NO", from matching the 0x54 or 0x58 branches on old data.
            ReadData[0] =  0;
            return true;
        }
    };

}
