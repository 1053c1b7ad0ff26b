/*
 * Lists reply templates stored as serialized strings under template_N keys in the shared
 * preferences file, and lets the user add, import, edit and remove them. refreshTemplates builds a
 * new TemplateAdapter, which reads all templates again, and toggles the empty-state view; it runs
 * on every resume and after each add, import or removal. Adding and importing both take the lowest
 * free template_N key; importing first parses a comment permalink and fetches the comment through
 * RedditDataCache. Tapping a row opens ComposeReplyActivity in template-editing mode, and the
 * remove button deletes the key after a confirmation.
 */
package name.dxdy.inlinemoddingtools2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import name.dxdy.inlinemoddingtools2.cache.RedditDataCache;
import name.dxdy.inlinemoddingtools2.models.ComposeReplyParameters;
import name.dxdy.inlinemoddingtools2.models.RedditCommentContribution;
import name.dxdy.inlinemoddingtools2.models.Template;
import name.dxdy.inlinemoddingtools2.utils.TextUtils;

public class TemplateManager extends AppCompatActivity
{
    private ListView templateList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_manager);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        templateList = (ListView)findViewById(R.id.existingTemplatesList);

        findViewById(R.id.addNewTemplateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences settings = getSharedPreferences("name.dxdy.inlinemoddingtools2.sharedsettingsfile", MODE_PRIVATE);

                // Probes template_1, template_2 and so on, and uses the first key with no stored
                // string. With template_1 and template_3 present, the new template goes to
                // template_2, so removed templates free their slot for reuse.
                int addAt = 1;
                while (true) {
                    String templateId = "template_" + Integer.toString(addAt);
                    // addAt moves on before the check, but templateId was already built from the
                    // earlier value, so the probed key and the stored key always match.
                    addAt += 1;

                    if (settings.getString(templateId, null) == null)
                    {
                        // create template entry with example text
                        SharedPreferences.Editor editor = settings.edit();
                        Template t = new Template(templateId, "Template", "This is an example template. You can use ##username## as a placeholder for the user whose comment you're replying to.");
                        editor.putString(templateId, t.serializeToString());
                        editor.commit();

                        refreshTemplates();
                        break;
                    }
                }
            }
        });

        findViewById(R.id.importTemplateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                importTemplateClicked(view);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            Intent upIntent = new Intent(this, MainScreen.class);
            NavUtils.navigateUpTo(this, upIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Refreshing on resume picks up changes made while another screen was in front, such as
        // the template editor this screen opens.
        refreshTemplates();
    }

    private void refreshTemplates()
    {
        // A fresh adapter reloads every template from preferences, so the list mirrors the stored
        // state instead of being patched in place.
        TemplateAdapter adapter = new TemplateAdapter(TemplateManager.this);
        templateList.setAdapter(adapter);

        if (adapter.getCount() > 0) {
            findViewById(R.id.tm_nothaveany).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tm_nothaveany).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adapter over the list Template.getAllTemplates returned at construction; the row position
     * doubles as the item id.
     */
    public class TemplateAdapter extends BaseAdapter
    {
        private TemplateManager activity;
        private List<Template> templates;

        public TemplateAdapter(TemplateManager activity)
        {
            this.activity = activity;
            this.templates = Template.getAllTemplates(activity.getSharedPreferences("name.dxdy.inlinemoddingtools2.sharedsettingsfile", MODE_PRIVATE));
        }

        @Override
        public int getCount() {
            return templates.size();
        }

        @Override
        public Object getItem(int i) {
            return templates.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // ListView recycles row views, so the listeners below are set again on every call to
            // point at the current template.
            if (view == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(activity);
                view = layoutInflater.inflate(R.layout.template_list_row, null);
            }

            final Template template = (Template)getItem(i);
            if (template != null) {
                TextView titleText = (TextView) view.findViewById(R.id.titleText);
                TextView bodyText = (TextView) view.findViewById(R.id.bodyText);

                if (titleText != null) {
                    titleText.setText(template.title);
                }

                if (bodyText != null) {
                    bodyText.setText(Html.fromHtml(TextUtils.markdownToHtml(template.textContent, new String[0], null)));
                }

                view.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, ComposeReplyActivity.class);
                        // The template id is passed both as the reply target and as the edit
                        // target, with ##username## offered as the placeholder. The title field is
                        // enabled and prefilled, and the distinguish field is hidden.
                        ComposeReplyParameters parameters = new ComposeReplyParameters("Template #" + template.id, ComposeReplyActivity.ChipKind.NONE, template.id, "Edit a Template", new String[]{ "##username##" }, ComposeReplyActivity.ActionKind.EDIT_TEMPLATE, template.id);
                        parameters.showDistinguishField = false;
                        parameters.gatherTitle = true;
                        parameters.titleValue = template.title;
                        parameters.bodyText = template.textContent;
                        intent.putExtra("replyparameter", parameters);
                        activity.startActivity(intent);
                    }
                });

                Button doRemoveButton = (Button)view.findViewById(R.id.doRemoveButton);
                doRemoveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("Are you sure?");
                        builder.setMessage("Are you sure you want to remove this template?");
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                SharedPreferences settings = activity.getSharedPreferences("name.dxdy.inlinemoddingtools2.sharedsettingsfile", MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                // Putting null for a key in a SharedPreferences editor removes
                                // that key, which frees this template_N slot for the next add or
                                // import.
                                editor.putString(template.id, null);
                                editor.commit();

                                activity.refreshTemplates();
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // nothing
                            }
                        });
                        builder.show();
                    }
                });
            }

            return view;
        }
    }

    public void importTemplateClicked(View view)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText permalinkInput = new EditText(this);
        permalinkInput.setHint("Permalink to a Comment");

        builder.setTitle("Import Template");
        builder.setMessage("Import a template from an existing comment permalink.");
        builder.setView(permalinkInput);

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("Import", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                Matcher m = Pattern.compile("https?:\\/\\/[A-Za-z.]*?\\/r\\/.*?\\/comments\\/.*?\\/.*?\\/([A-Za-z0-9]+)\\/?(\\?.*)?").matcher(permalinkInput.getText().toString());
                if (m.matches()) {
                    String thingId = "t1_" + m.group(1);
                    RedditDataCache.getInstance().fetchComment(thingId, new RedditDataCache.Callback<RedditDataCache.ContributionEntry>() {
                        @Override
                        public void onSuccess(RedditDataCache.ContributionEntry result) {
                            // The fetched entry is cast to a comment because the requested id
                            // carries the comment prefix.
                            RedditCommentContribution contribution = (RedditCommentContribution)result.getContribution();

                            SharedPreferences settings = getSharedPreferences("name.dxdy.inlinemoddingtools2.sharedsettingsfile", MODE_PRIVATE);

                            // Same lowest-free-slot search as the add button. The title embeds the
                            // chosen key, for example Template #template_2, and the body is the
                            // comment's text.
                            int addAt = 1;
                            while (true) {
                                String templateId = "template_" + Integer.toString(addAt);
                                addAt += 1;

                                if (settings.getString(templateId, null) == null)
                                {
                                    // create template entry here with comment body
                                    SharedPreferences.Editor editor = settings.edit();
                                    Template t = new Template(templateId, "Template #" + templateId, contribution.getBody());
                                    editor.putString(templateId, t.serializeToString());
                                    editor.commit();

                                    refreshTemplates();
                                    break;
                                }
                            }
                        }

                        @Override
                        public void onFailure() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(TemplateManager.this);
                            builder.setTitle("Error");
                            builder.setMessage("Couldn't load the comment.");
                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        }
                    });
                } else {
                    // Input that doesn't match the permalink pattern gets this error dialog, and
                    // no fetch is made.
                    AlertDialog.Builder builder = new AlertDialog.Builder(TemplateManager.this);
                    builder.setTitle("Error");
                    builder.setMessage("The link you provided was not a permalink to a comment.");
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            }
        });
        builder.show();
    }
}
