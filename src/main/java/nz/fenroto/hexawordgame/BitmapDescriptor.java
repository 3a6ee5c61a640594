package nz.fenroto.hexawordgame;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

/**
 * Used to link to internal resources containing bitmap images.  This is a simple JavaBean, but it has additional logic
 * to scale the images based on the available screen width.
 */

public class BitmapDescriptor {
    int id;
    String name;
    Bitmap img;
    BitmapDescriptor counterpart;
    float scalefactor;
    
    @Override
    public boolean equals(Object o) {
        // Also false for null. A null name throws here.
        if (!(o instanceof BitmapDescriptor)) return false;
        
        BitmapDescriptor otherbmd = (BitmapDescriptor)o;
        
        if (this.id != otherbmd.id) return false;
        if (! this.name.equals(otherbmd.name)) return false;
        if (this.scalefactor != otherbmd.scalefactor) return false;
        // Bitmaps and counterparts are compared by identity, not by content.
        if (this.img != otherbmd.img) return false;
        if (this.counterpart != otherbmd.counterpart) return false;
        return true;
    }
    
    @Override
    public int hashCode() {
        // Uses only name and id, which equals also compares, so equal objects hash alike.
        return this.name.hashCode() + this.id;
    }
    
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        
        buf.append("BitmapDescriptor[");
        
        buf.append("id=" + this.id);
        buf.append(",name=" + this.name);
        buf.append(",scale=" + this.scalefactor);
        
        if (this.img == null)
            buf.append(",img=null");
        else
            buf.append("img=(" + this.img.getWidth() + "x" + this.img.getHeight() + ",d=" + this.img.getDensity() + ")");
            
        if (this.counterpart == null)
            buf.append(",cp=null");
        else
            buf.append(",cp=" + this.counterpart.getName());
            
        buf.append("]");
        
        return buf.toString();
    }
        
    BitmapDescriptor(int id, String name, float scalefactor) {
        this.id = id;
        this.name = name;
        this.scalefactor = scalefactor;
        this.img = null;
        this.counterpart = null;
    }
    
    public BitmapDescriptor getCounterpart() {
        return this.counterpart;
    }
    
    public void setCounterpart(BitmapDescriptor counterpart) {
        this.counterpart = counterpart;
    }
    
    /** Intended to be used for logging. */
    public String getName() {
        return this.name;
    }
    
    /** Always call {@code loadScaled} before calling this method to ensure the bitmap is loaded. */
    public Bitmap getImg() {
        return this.img;
    }
    
    /**
     * Load the image and then scale it to the correct size.  "Correct size" in this case means 1.0 is the usable screen
     * width.
     */
    void loadScaled(Resources res, BitmapFactory.Options options) {
        Bitmap bm = BitmapFactory.decodeResource(res, this.id, options);
        // On a decode failure img keeps its previous value, which may be null.
        if (bm == null)
            return;

        // The decode options carry the original size, so the resource doesn't have to be read a second time.
        float width = this.scalefactor * BaseActivity.getUsableWidth();  // This is the desired display width.
        // Decoding fills outWidth and outHeight in the options; with a scalefactor of 0.5 on a
        // 1000px usable width and a 200x100 source, scale is 2.5 and the result is 500x250.
        float scale = width / options.outWidth;
        int height = Math.round(scale * options.outHeight);
        
        this.img = Bitmap.createScaledBitmap(bm, Math.round(width), height, true);
        
        if (this.img == null)
            Log.w(BaseActivity.TAG, "Unable to scale bitmap " + this.name);
    }
    
}
