/*
 * Draws one AWT Image scaled into a rectangle on the Component it was added to. addedTo remembers
 * that component and removedFrom forgets it. redraw paints only while both a component and an
 * image are set. A shared logo instance is created on first request from a classpath resource.
 */
package quicktime.app.image;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageProducer;
import java.net.URL;

import quicktime.QTException;
import quicktime.app.display.Drawable;
import quicktime.qd.QDRect;
import quicktime.qd.Region;

/**
 * ImageDrawer draws a single Immutable image.
 *<br>
 * 
 */
public class ImageDrawer implements Drawable{

  //**** Static

  private static ImageDrawer logo;
  /** 
   * Gets QuickTime's default icon.
   */
  public static final ImageDrawer getQTLogo(){
    // The logo is built on the first call. If loading throws, the exception is swallowed and logo
    // stays null, so that call returns null and a later call tries again.
    if(logo == null)
      try{
        Class cs = Class.forName("quicktime.app.image.ImageDrawer");
        URL u = cs.getResource("/qt3logo.jpg");
        Image im = Toolkit.getDefaultToolkit().createImage((ImageProducer)u.getContent());
        logo = new ImageDrawer(new Dimension(162,162), im);
      } catch(Exception e){}
    return logo;
  }

  //**** Instance
  public ImageDrawer(){

  }

  public ImageDrawer(Dimension bnds, Image im){
    bounds = new QDRect(bnds);
    this.im = im;
  }

  protected Component canv; 
  protected Image im;
  private QDRect bounds = new QDRect();

  public void addedTo(Object c){ 
    if(c instanceof Component){
      canv = (Component)c;
      // prepareImage starts loading the image for this component, so the data can be ready by the
      // time redraw paints it.
      if(im != null) canv.prepareImage(im, canv);
    }
  }

  public void removedFrom(Object c){ 
    if(c instanceof Component)
      canv = null; 
  }

  /**
   * Returns the image object associated with this Drawer.
   */
  public Image getImage(){
    return im;
  }

  // **** implementation

  public void setDisplayBounds(QDRect r) throws QTException{
    bounds = r;
  }

  public QDRect getDisplayBounds() throws QTException{
    return bounds;
  }
  
  public void redraw(Region region) throws QTException{
    if(canv != null && im != null){
      Graphics g = canv.getGraphics();
      QDRect b = bounds;
      // With null bounds, the image is stretched to fill the whole component.
      if(b == null) b = new QDRect(canv.getSize());

      g.drawImage(im, b.getX(), b.getY(), b.getWidth(), b.getHeight(), canv);
      // The Graphics comes from getGraphics and is released here after the single draw.
      g.dispose();
    }
  }

}
