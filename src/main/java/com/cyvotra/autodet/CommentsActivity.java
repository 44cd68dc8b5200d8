/*
 * Shows the comments for one advert and lets a signed-in user submit a new one. onCreate builds a
 * fresh list and adapter, publishes both through static fields, and passes them to
 * Requests.getComment with the advert id from the "id" intent extra so the request can fill them.
 * The send button checks MainActivity.login first: empty means nobody is signed in and the user is
 * sent back to MainActivity, otherwise non-empty text goes to Requests.addComment before returning
 * there too.
 */
package com.cyvotra.autodet;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.cyvotra.autodet.adapters.Comment;
import com.cyvotra.autodet.adapters.CommentsAdapter;
import com.cyvotra.autodet.utils.Requests;

import java.util.ArrayList;
import java.util.List;

public class CommentsActivity extends AppCompatActivity {

    ListView commentsListView;
    Button commentSendButton;
    EditText commentInputText;

    Comment c;
    /**
     * Static and replaced on every onCreate, so code outside this activity reaches the list and
     * adapter of the most recent instance; appendMessage adds to the same list.
     */
    public static List<Comment> listMessages;
    public static CommentsAdapter adapter;

    Requests r;
    Intent in;

    String id;
    int itemX = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Window features must be requested before setContentView adds content, so this call has
        // to stay ahead of it.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        commentsListView = (ListView)findViewById(R.id.comments_list);
        commentSendButton = (Button)findViewById(R.id.comment_send_button);
        commentInputText = (EditText)findViewById(R.id.comment_input);

        listMessages = new ArrayList<Comment>();
        adapter = new CommentsAdapter(this, listMessages);
        commentsListView.setAdapter(adapter);

        r = new Requests();

        in = getIntent();
        id = in.getStringExtra("id");

        // Each match overwrites itemX, so the last matching "advert_id" wins and itemX stays 0
        // when none match; a missing "id" extra makes equals throw here.
        for (int i = 0; i < MainActivity.commentsList.size(); i++) {
            if (in.getStringExtra("id").equals(MainActivity.commentsList.get(i).get("advert_id"))) {
                itemX = i;
            }
        }

        r.getComment(id, MainActivity.commentsList, adapter, listMessages);

        commentSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.login.equals("")) {
                    Toast.makeText(getApplicationContext(), "Войдите, чтобы оставить отзыв", Toast.LENGTH_SHORT).show();

                    Intent inBack = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(inBack);
                } else {
                    // Empty input is ignored without a message; text made only of spaces still
                    // passes this check and is sent.
                    if (!commentInputText.getText().toString().equals("")) {
                        r.addComment(MainActivity.token, commentInputText.getText().toString(), in.getStringExtra("id"));
                        // Cleared only after addComment has read the text.
                        commentInputText.setText("");

                        Toast.makeText(getApplicationContext(), "Ваш комментарий будет добавлен после модерации", Toast.LENGTH_SHORT).show();

                        Intent inBack = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(inBack);
                    }
                }
            }
        });
    }

    /**
     * Notifying after the add makes the ListView redraw with the new row.
     */
    public void appendMessage(Comment c) {
        listMessages.add(c);
        adapter.notifyDataSetChanged();
    }
}
