/*
 * Shows the saved best words in a list, each word with a short note on the game it came from.
 * onCreate inflates the layout and finds the list view. onStart asks getBestWords for the current
 * list on every start and wraps it in a new BestWordAdapter. The adapter reuses row views, keeping
 * each row's two text views in a BestWordHolder stored as the row's tag. The return menu item just
 * finishes the activity.
 */
package nz.fenroto.hexawordgame;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class BestWordsActivity extends BaseActivity {
    
    private ListView bestWordsView = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_best_words);
        
        bestWordsView = (ListView)findViewById(R.id.bestWordsListView);
        // The list is for display only, so the list view itself is made non-clickable.
        bestWordsView.setClickable(false);
        
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // This runs on every start, not once in onCreate, so the rows are rebuilt from the current
        // best words each time the activity comes back to the foreground.
        List<GameBestWord> scores = getBestWords();
        
        // The adapter takes an array, so the list is copied into one of exactly its size; toArray
        // fills the given array when it is big enough.
        GameBestWord[] bws = new GameBestWord[scores.size()];
        scores.toArray(bws);
        final BestWordAdapter bwAdapter = new BestWordAdapter(this,
                R.layout.best_word_row_layout, bws);
        bestWordsView.setAdapter(bwAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case R.id.menu_return:
            returnToPrevious();
            return true;
        }
        // Any other item is left unhandled by returning false.
        return false;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_high_score, menu);
        return true;
    }
    
    private void returnToPrevious() {
        finish();
    }
    
    /**
     * Internal class only used in the BestWordAdapter.
     * @see BestWordAdapter
     */
    public static class BestWordHolder {
        
        TextView word;       // The best word
        TextView text;       // Game micro-info
        
    }
    
    /*
     * Used with the ListView widget to display best-words info.
     */
    public static class BestWordAdapter extends ArrayAdapter<GameBestWord> {
        
        /**
         * The layout id, context and array are kept here because getView inflates and fills rows
         * itself. The context must be an Activity, since getView casts it to get a layout
         * inflater.
         */
        public BestWordAdapter(Context context, int resource,
                GameBestWord[] objects) {
            super(context, resource, objects);
            
            layoutResourceId = resource;
            this.context = context;
            
            data = objects;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            BestWordHolder holder = null;
            // A null convertView means there is no row to reuse. A new row is inflated, and its
            // two text views are cached in a holder set as the row's tag, so later reuse skips
            // findViewById.
            if (row == null) {
                LayoutInflater inflater =
                    ((Activity)context).getLayoutInflater();
                
                row = inflater.inflate(layoutResourceId, parent, false);
                
                holder = new BestWordHolder();
                holder.word = (TextView)row.findViewById(R.id.bwWord);
                holder.text = (TextView)row.findViewById(R.id.bwText);
                row.setTag(holder);
            } else {
                holder = (BestWordHolder)row.getTag();
                
                // If a reused row's holder is missing a view, that view is looked up again.
                if (holder.text == null) {
                    holder.text = (TextView)row.findViewById(R.id.bwText);
                }
                if (holder.word == null) {
                    holder.word = (TextView)row.findViewById(R.id.bwWord);
                }
            }
            
            GameBestWord gbw = data[position];
            // A null entry only logs a warning, and the row keeps whatever text it already showed.
            if (gbw != null) {
                String word = gbw.word;
                GameSummary gameData = gbw.game;
                Spanned gameDataFormatted = gameData.formatMicroInfo();

                holder.word.setText(word);
                holder.text.setText(gameDataFormatted);
            } else {
                Log.w(TAG, "   game data seems to be null at position " + position + ", data.length=" + data.length);
            }
            
            return row;
        }
        
        int layoutResourceId;
        Context context;
        GameBestWord[] data = null;
        
    }
    
}
