/*
 * Grid adapter fed by two semicolon-separated raw text resources, which the constructor reads
 * once. Image rows give a name, a drawable resource name and a detail text. Vsd rows give a name
 * and a detail, and their middle field is not read. Rows go into parallel lists with a
 * name-to-index map, and a repeated name keeps only its first row. The grid shows one cell per
 * resolved drawable id, while callers look rows up by index, by name or at random. An IOException
 * during loading is only printed, which can leave the later fields unset.
 */
package com.miritor.princesscoloringgame;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class ImageGridAdapter extends BaseAdapter
{
    /**
     * Held weakly, so the adapter does not keep the Context alive; loading and getView dereference
     * get() directly, so the Context must still be reachable when they run.
     */
    private WeakReference<Context> contextRef;
    private Integer[] drawableIds;
    private List<String> imageNames;
    private List<String> imageDetails;
    /**
     * Maps each distinct name to the list index of its first row; the loaders also compare its
     * size with the list size to spot duplicates.
     */
    private HashMap<String, Integer> imageIndexByName;
    private List<String> vsdNames;
    private List<String> vsdDetails;
    private HashMap<String, Integer> vsdIndexByName;
    Random random = new Random();
    
    public int indexOfImage(String fileName)
    {
        // Only names from the image resource are keys; an unknown name yields null, and unboxing
        // it throws NullPointerException.
        return this.imageIndexByName.get(fileName).intValue();
    }
    
    public String getImageName(int index)
    {
        return this.imageNames.get(index);
    }
    
    public String getVsdName(int index)
    {
        return this.vsdNames.get(index);
    }
    
    public int randomIndex()
    {
        // Uniform over 0 to size-1; with an empty list, nextInt(0) throws
        // IllegalArgumentException.
        return this.random.nextInt(this.imageNames.size());
    }
    
    public String getImageDetail(int index)
    {
        return this.imageDetails.get(index);
    }
    
    public String getVsdDetail(int index)
    {
        return this.vsdDetails.get(index);
    }
    
    /**
     * Selects and gets a random image, and returns it's name and detail
     * @return String[] - 0 index is image name, 1 index is image detail
     */
    public String[] randomImageEntry()
    {
    	int randomIndex = randomIndex();
    	return new String[] { imageNames.get(randomIndex), imageDetails.get(randomIndex) };
    }

    public ImageGridAdapter(Context context)
    {
        this.random = new Random();
        this.contextRef = new WeakReference<Context>(context);
        
        try
        {
	        // The image data loads first; if it throws, the vsd load is skipped too.
	        loadImageDatabase();
	        loadVsdDatabase();
        } 
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void loadImageDatabase()
        throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(this.contextRef.get().getResources().openRawResource(R.raw.databasevhd)));
        ArrayList<String> drawableNames = new ArrayList<String>();
        this.imageNames = new ArrayList<String>();
        this.imageDetails = new ArrayList<String>();
        this.imageIndexByName = new HashMap<String, Integer>();

        String line = "";
        while ((line = reader.readLine()) != null)
        {
        	// Each line needs at least three fields; split drops trailing empty strings, so a line
        	// like "a;b;" yields two and index 2 throws ArrayIndexOutOfBoundsException.
        	String[] splitLine = line.split(";");
        	imageNames.add( splitLine[0] );
        	// Example: after "a;d1;x" the map is {a=0}; a later "a;d2;y" is appended at index 1,
        	// but the map keeps 0 and stays at size 1, so the check below removes it.
        	imageIndexByName.putIfAbsent(splitLine[0],imageNames.size() - 1);
    		drawableNames.add( splitLine[1] );
        	imageDetails.add( splitLine[2] );
        	
            // A repeated name keeps its first map entry, so the map does not grow. The row just
            // appended is then dropped from all three lists, which keeps them the same length.
            if (imageNames.size () > imageIndexByName.size ())
            {
            	imageNames.remove(imageNames.size() - 1);
            	drawableNames.remove(drawableNames.size() - 1);
            	imageDetails.remove(imageDetails.size() - 1);
            }
        }
        reader.close();
        // Ids are resolved only after duplicates are dropped, so drawableIds lines up index for
        // index with imageNames and imageDetails; getIdentifier returns 0 for a name with no
        // matching drawable.
        this.drawableIds = new Integer[drawableNames.size()];
        for (int j = 0; j < drawableNames.size(); ++j)
        {
        	String drawableName = drawableNames.get(j);
            drawableIds[j] = Integer.valueOf( contextRef.get().getResources().getIdentifier( drawableName, "drawable", "com.miritor.princesscoloringgame" ) );
        }
    }

    public void loadVsdDatabase()
        throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(this.contextRef.get().getResources().openRawResource(R.raw.databasevsd)));
        this.vsdNames = new ArrayList<String>();
        this.vsdDetails = new ArrayList<String>();
        this.vsdIndexByName = new HashMap<String, Integer>();
        String line = "";
        while ((line = reader.readLine()) != null)
        {
        	// This loader needs the same three fields as the image file, even though the second
        	// one is never read.
        	String[] splitLine = line.split(";"); 
        	String vsdName = splitLine[0];	
        	vsdNames.add( vsdName );
            vsdIndexByName.putIfAbsent(vsdName, vsdNames.size() - 1);
            String vsdDetail = splitLine[2];
            vsdDetails.add( vsdDetail );
            if (vsdNames.size() > vsdIndexByName.size())
            {
            	vsdNames.remove(vsdNames.size() - 1);
            	vsdDetails.remove(vsdDetails.size() - 1);
            }
        }
        reader.close();
    }
    
    public int getCount()
    {
        return this.drawableIds.length;
    }

    public Object getItem(int index)
    {
        // No item objects or distinct ids are exposed: every position reports null here and 0 as
        // its id.
        return null;
    }

    public long getItemId(int index)
    {
        return 0L;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        ImageView imageView;
        // A recycled view can be cast directly because this method only ever returns the ImageView
        // found in the inflated layout.
        if (convertView == null)
        {
            LayoutInflater layoutinflater = (LayoutInflater)this.contextRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            imageView = (ImageView)layoutinflater.inflate(R.layout.image_adapter_layout, parent, false).findViewById(R.id.adapter_view);
        }
        else
        {
            imageView = (ImageView)convertView;
        }
        // The drawable is decoded again on every bind; nothing here caches it.
        imageView.setImageDrawable(ColoringBook.decodeRgb565Drawable(this.contextRef.get(), this.drawableIds[position].intValue()));
        return imageView;
    }

}
