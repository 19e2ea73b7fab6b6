/*
 * Subclasses supply setupForm, which runs once the three fields and the button are found, and
 * send, which runs on a background thread with the three texts. SubmitTask disables the button
 * while its request runs and calls send. On the UI thread it then either finishes with result 1 or
 * shows the forum's message or a standard error. A field that a subclass hides is still read and
 * passed to send.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.news.today199.R;

import forumapi.ForumUtils;
import util.BackgroundTask;
import util.ErrorLogger;

/**
 * A form of up to three fields sent to the forum of ARG_MODULE_ID. When the forum accepts it the
 * screen finishes with result code 1; otherwise the forum's message shows and the form stays.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public EditText first;
    public EditText second;
    public EditText third;
    public Button submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        // The module id is 0 when the extra is missing.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(R.layout.forum_form);
        first = (EditText) findViewById(R.id.first);
        second = (EditText) findViewById(R.id.second);
        third = (EditText) findViewById(R.id.third);
        submit = (Button) findViewById(R.id.submit);
        // setupForm runs after all four views are found and before the click listener is set.
        setupForm();
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The texts are read on the UI thread at click time and passed in field order.
                new SubmitTask().execute(first.getText().toString(), second.getText().toString(), third.getText().toString());
            }
        });
    }

    /** Sets the title, the hints and the button's text, and hides the fields that are not used. */
    public abstract void setupForm();

    public abstract ForumUtils.ActionResult send(String first, String second, String third) throws Exception;

    public class SubmitTask extends BackgroundTask<String, Void, ForumUtils.ActionResult> {
        @Override
        public void onPreExecute() {
            // Disabled so that a second tap cannot start another request while this one runs.
            submit.setEnabled(false);
        }

        @Override
        public ForumUtils.ActionResult doInBackground(String... fields) {
            try {
                return send(fields[0], fields[1], fields[2]);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                // An exception becomes null, which is handled like a refusal without a message.
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumUtils.ActionResult result) {
            // The button is enabled again in both outcomes.
            submit.setEnabled(true);
            if (result != null && result.success) {
                // Result code 1 tells a caller that used startActivityForResult that the action
                // succeeded.
                setResult(1);
                finish();
            } else {
                String message = result != null && !TextUtils.isEmpty(result.message) ? result.message : getString(R.string.standard_error_message);
                Toast.makeText(ForumFormActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
