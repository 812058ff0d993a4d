/*
 * Asks the user whether to clear the stored city data and then runs the clear step, or skips the
 * question when skipConfirm is set. The constructor hands the task to TaskExecutor, and run only
 * posts an empty message to the handler. The handler then shows the confirmation dialog or calls
 * clearData directly. clearData walks the stored cities and, only when confirmation was in use,
 * shows a closing dialog, so skipConfirm also controls whether any dialog appears at all.
 */
package pro.caltalio.weather.miui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import java.util.List;

import pro.caltalio.weather.R;
import pro.caltalio.weather.contentprovider.WeatherStore;
import pro.caltalio.weather.forecast.DailyForecast;
import pro.caltalio.weather.services.TaskExecutor;

/**
 * Silences the lint warning about a non-static handler: the anonymous Handler below keeps a
 * reference to this task and its context.
 */
@SuppressLint("HandlerLeak")
public class ClearMiuiDataTask implements Runnable {
    public static final String TAG = ClearMiuiDataTask.class.getSimpleName();
    protected Context context;
    protected WeatherStore provider;
    protected WeatherCodeMapper codeMapper;
    protected boolean skipConfirm;
    /**
     * The no-argument Handler binds to the Looper of the thread running the constructor, so that
     * thread must have one, and both dialogs are shown there. The message content is ignored, and
     * any message starts the flow.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!skipConfirm) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ClearMiuiDataTask.this.context)
                        .setTitle(context.getResources().getString(R.string.clear_miui_data_dialog))
                        .setMessage(context.getResources().getString(R.string.clear_miui_data_dialog_ask))
                        .setPositiveButton(ClearMiuiDataTask.this.context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                clearData();
                            }
                        }).setNegativeButton(ClearMiuiDataTask.this.context.getResources().getString(R.string.cancel), null);
                // Showing a dialog can throw, for example when the context has no window to attach
                // to. The error is only logged, and clearData is not reached.
                try {
                    builder.show();
                } catch (Exception e) {
                    Log.e(TAG, "Problem while deleting MIUI weather data:", e);
                }
            } else {
                clearData();
            }
        }
    };

    /**
     * Creating an instance is enough to start it, because the constructor itself submits the task.
     */
    public ClearMiuiDataTask(Context context, boolean skipConfirm) {
        this.context = context;
        codeMapper = new WeatherCodeMapper(this.context);
        provider = new WeatherStore(this.context);
        this.skipConfirm = skipConfirm;
        // Submitted last, so every field is set before run can execute on another thread.
        TaskExecutor.execute(this);
    }

    /**
     * Reads the cities from the store and visits them in list order; with zero cities the loop is
     * skipped.
     */
    private void clearData() {
        List<DailyForecast> cities = provider.getCities();
        int cnt = cities.size();
        if (cnt > 0) {
            for (int i = 0; i < cnt; i++) {
                DailyForecast city = cities.get(i);

            }
        }

        if (!skipConfirm) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(context.getResources().getString(R.string.clear_miui_data_dialog))
                    .setMessage(context.getResources().getString(R.string.clear_miui_data_dialog_text))
                    .setPositiveButton(context.getResources().getString(R.string.close), null);
            // The message view is looked up only after show, because the dialog's content views
            // exist only once it has been created.
            AlertDialog alert = builder.show();
            TextView messageText = (TextView)alert.findViewById(android.R.id.message);
            messageText.setTextSize(14);
        }
    }

    @Override
    public void run() {
        try {
            // run only hands off to the handler, so all dialog work happens on the handler's
            // thread, whichever thread TaskExecutor uses.
            Message.obtain(handler).sendToTarget();
        } catch (Exception e) {
            Log.e(TAG, "Problem while deleting MIUI weather data", e);
        }
    }
}
