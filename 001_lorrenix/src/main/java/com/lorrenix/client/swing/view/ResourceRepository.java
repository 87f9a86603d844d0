/*
 * Loads each icon and image the Swing client uses once, as static constants read from the icons
 * folder on the class path. Class initialization runs the field initializers in text order. The
 * faded and translucent variants are built from the plain icons through the Substance image
 * helpers, so they must come after the icons they wrap. The application window images come in
 * seven sizes for each of two dpi sets. They are gathered into one list, which initFrameIconImages
 * hands to a frame.
 */
package com.lorrenix.client.swing.view;

import com.lorrenix.core.service.Service;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.jvnet.substance.utils.SubstanceImageCreator;

public class ResourceRepository implements Service {
  /**
   * Passed as the component argument to makeTransparent. It is declared first so it already exists
   * when alpha and disable run for the later constants.
   */
  private static final JPanel dummyPanel = new JPanel();
  
  /**
   * An ImageIcon with no image behind it, for places that need an Icon but should show nothing.
   */
  public static final Icon EMPTY_ICON = new ImageIcon();
  /**
   * The same file is loaded twice: as an Icon for Swing components, and as an Image for APIs that
   * take java.awt.Image.
   */
  public static final Icon RUBY = getIcon("ruby.png");
  public static final Image RUBY_IMAGE = getImage("ruby.png");
  public static final Image BULLET_STAR_IMAGE = getImage("bullet_star.png");
  public static final Icon MAGNIFIER = getIcon("magnifier.png");
  public static final Image MAGNIFIER_IMAGE = getImage("magnifier.png");
  public static final Icon ARROW_RIGHT = getIcon("arrow_right.png");
  public static final Icon ARROW_LEFT = getIcon("arrow_left.png");
  public static final Icon LINK = getIcon("link.png");
  public static final Icon INFORMATION = getIcon("information.png");
  public static final Icon COMMENTS = getIcon("comments.png");
  public static final Icon FOLDER = getIcon("folder.png");
  public static final Icon FOLDER_ADD = getIcon("folder_add.png");
  public static final Icon FOLDER_DELETE = getIcon("folder_delete.png");
  public static final Icon TAG_BLUE_EDIT = getIcon("tag_blue_edit.png");
  public static final Icon TAG_BLUE_DELETE = getIcon("tag_blue_delete.png");
  public static final Icon TAG_BLUE = getIcon("tag_blue.png");
  public static final Icon TAG_BLUE_ADD = getIcon("tag_blue_add.png");
  public static final Icon SHAPE_MOVE_BACKWARDS = getIcon("shape_move_backwards.png");
  public static final Icon PAGE_WHITE_STACK = getIcon("page_white_stack.png");
  public static final Icon EYE = getIcon("eye.png");
  public static final Icon LIGHTBULB = getIcon("lightbulb.png");
  public static final Icon FOLDER_EXPLORE = getIcon("folder_explore.png");
  public static final Icon LAYERS = getIcon("layers.png");
  public static final Icon BOOK_NEXT = getIcon("book_next.png");
  public static final Icon HOURGLASS_GO = getIcon("hourglass_go.png");
  public static final Icon BOX = getIcon("box.png");
  public static final Icon PACKAGE_GREEN = getIcon("package_green.png");
  public static final Icon PACKAGE = getIcon("package.png");
  

  public static final Icon CAKE = getIcon("cake.png");
  public static final Icon CLOCK_RED = getIcon("clock_red.png");
  public static final Icon EXCLAMATION = getIcon("exclamation.png");
  public static final Icon CONTROL_PLAY = getIcon("control_play.png");
  public static final Icon CONTROL_PLAY_BLUE = getIcon("control_play_blue.png");
  public static final Icon CONTROL_STOP_BLUE = getIcon("control_stop_blue.png");

  public static final Icon CONTROL_STOP = getIcon("control_stop.png");

  public static final Icon CONTROL_PAUSE_BLUE = getIcon("control_pause_blue.png");
  public static final Icon CHECKBOX_ON = getIcon("checkbox_on.png");
  public static final Icon CALENDAR = getIcon("calendar_view_month.png");
  public static final Icon ADD = getIcon("add.png");
  public static final Icon ADD_SUB = getIcon("add-sub.png");
  public static final Icon EDIT = getIcon("folder_edit.png");
  public static final Icon DELETE = getIcon("delete.png");
  public static final Icon RED_CROSS = getIcon("cross.png");
  
  /**
   * Checked states keep the colored icon at 80% opacity, while unchecked states are greyscale at
   * 40% through disable. These lines must stay below the icons they read, since an initializer
   * cannot read a static field declared later by its simple name.
   */
  public static final Icon IMPORTANT_CHECKED = alpha(EXCLAMATION, 0.8);
  public static final Icon IMPORTANT_UNCHECKED = disable(EXCLAMATION);
  public static final Icon URGENT_CHECKED = alpha(CLOCK_RED, 0.8);
  public static final Icon URGENT_UNCHECKED = disable(CLOCK_RED);  
  public static final Icon INPROGRESS_CHECKED = alpha(CONTROL_STOP_BLUE, 0.8);
  /**
   * The checked in-progress icon comes from the blue stop image and the unchecked one from the
   * blue play image, so the two states show different shapes as well as different shading.
   */
  public static final Icon INPROGRESS_UNCHECKED = disable(CONTROL_PLAY_BLUE);
  public static final Icon COMPLETE_CHECKED = alpha(CHECKBOX_ON, 0.8);
  public static final Icon COMPLETE_UNCHECKED = disable(CHECKBOX_ON);

  public static final Icon SPLASH_ICON = getIcon("splash.png");
  public static final Icon SPLASH_SPINNER_ICON = getIcon("spinner.gif");


  public static final Icon TGT_TITLED_ICON = getIcon("tgt_icon_and_title.png");
  public static final Icon WAND_ICON =  getIcon("wand.png");
  public static final Icon HOURGLASS =  getIcon("hourglass.png");
  public static final Icon BELL =  getIcon("bell.png");
  public static final Icon ARROW_ROTATE_CLOCKWISE =  getIcon("arrow_rotate_clockwise.png");
  public static final Icon WORLD_GO =  getIcon("world_go.png");
  public static final Icon LIGHTNING =  getIcon("lightning.png");
  public static final Icon CONNECT =  getIcon("connect.png");
  public static final Icon DISCONNECT =  getIcon("disconnect.png");
  public static final Icon ERROR =  getIcon("error.png");
  public static final Icon WRENCH =  getIcon("wrench.png");
  public static final Icon WRENCH_ORANGE =  getIcon("wrench_orange.png");
  public static final Icon DIALOG_CORNER = getIcon("dialog_corner.png");
 
  public static final Image TGT_ICON_IMAGE_SYSTRAY_16 = getImage("tgt_systray_16px.png");
  /**
   * Reads the same 24-pixel 96 dpi file as TGT_ICON_IMAGE_96DPI_24, once as an Icon and once as an
   * Image.
   */
  public static final Icon TGT_ICON = getIcon("24px_96dpi.png");
  public static final Image TGT_ICON_IMAGE_96DPI_16 = getImage("16px_96dpi.png");
  public static final Image TGT_ICON_IMAGE_96DPI_24 = getImage("24px_96dpi.png");
  public static final Image TGT_ICON_IMAGE_96DPI_32 = getImage("32px_96dpi.png");
  public static final Image TGT_ICON_IMAGE_96DPI_48 = getImage("48px_96dpi.png");
  public static final Image TGT_ICON_IMAGE_96DPI_128 = getImage("128px_96dpi.png");
  public static final Image TGT_ICON_IMAGE_96DPI_256 = getImage("256px_96dpi.png");
  public static final Image TGT_ICON_IMAGE_96DPI_512 = getImage("512px_96dpi.png");
  
  public static final Image TGT_ICON_IMAGE_120DPI_16 = getImage("16px_120dpi.png");
  public static final Image TGT_ICON_IMAGE_120DPI_24 = getImage("24px_120dpi.png");
  public static final Image TGT_ICON_IMAGE_120DPI_32 = getImage("32px_120dpi.png");
  public static final Image TGT_ICON_IMAGE_120DPI_48 = getImage("48px_120dpi.png");
  public static final Image TGT_ICON_IMAGE_120DPI_128 = getImage("128px_120dpi.png");
  public static final Image TGT_ICON_IMAGE_120DPI_256 = getImage("256px_120dpi.png");
  public static final Image TGT_ICON_IMAGE_120DPI_512 = getImage("512px_120dpi.png");
  
  /**
   * Filled once by the static block below with fourteen images, seven sizes for 96 dpi and seven
   * for 120 dpi.
   */
  private static final List<Image> TGT_ICON_LIST = new ArrayList<Image>();

  static {
    // Runs after every field above has its value, because static initializers execute in text
    // order. Window.setIconImages later picks the image that best fits each place the window icon
    // is shown.
    TGT_ICON_LIST.add(TGT_ICON_IMAGE_96DPI_16);
    TGT_ICON_LIST.add(TGT_ICON_IMAGE_96DPI_24);
    TGT_ICON_LIST.add(TGT_ICON_IMAGE_96DPI_32);
    TGT_ICON_LIST.add(TGT_ICON_IMAGE_96DPI_48);
    TGT_ICON_LIST.add(TGT_ICON_IMAGE_96DPI_128);
    TGT_ICON_LIST.add(TGT_ICON_IMAGE_96DPI_256);
    TGT_ICON_LIST.add(TGT_ICON_IMAGE_96DPI_512);
    
    TGT_ICON_LIST.add(TGT_ICON_IMAGE_120DPI_16);
    TGT_ICON_LIST.add(TGT_ICON_IMAGE_120DPI_24);
    TGT_ICON_LIST.add(TGT_ICON_IMAGE_120DPI_32);
    TGT_ICON_LIST.add(TGT_ICON_IMAGE_120DPI_48);
    TGT_ICON_LIST.add(TGT_ICON_IMAGE_120DPI_128);
    TGT_ICON_LIST.add(TGT_ICON_IMAGE_120DPI_256);
    TGT_ICON_LIST.add(TGT_ICON_IMAGE_120DPI_512);
    
  }
  
  /*
   * HELPERS
   */
  private static URL getUrl(String fileName) {
    // Resolved through the class loader, so the name is relative to the class path root: add.png
    // becomes icons/add.png. getResource returns null when the file is absent.
    return ResourceRepository.class.getClassLoader().getResource("icons/" + fileName);
  }

  private static Icon disable(Icon icon) {
    // Greyscale first, then 40% opacity, which gives the faded look of the unchecked states.
    return alpha(SubstanceImageCreator.toGreyscale(icon), 0.4);
  }

  private static Icon alpha(Icon icon, double alpha) {
    // alpha is the opacity, from 0 for invisible to 1 for solid; 0.8 keeps the icon mostly opaque.
    return SubstanceImageCreator.makeTransparent(dummyPanel, icon, alpha);
  }

  private static Icon getIcon(String fileName) {
    // An ImageIcon built from a URL waits until the image is loaded, so its width and height are
    // known as soon as the constant is set.
    return new ImageIcon(getUrl(fileName));
  }

  private static Image getImage(String fileName) {
    // Toolkit.getImage may hand back a cached Image for the same URL, and it loads the pixels
    // lazily, only when the image is first drawn or observed.
    return Toolkit.getDefaultToolkit().getImage(getUrl(fileName));
  }

  /*
   * Sets the icons of a LorreNix window.
   */
  public static final void initFrameIconImages(JFrame frame) {
    // This is similar to setIconImage but it allows to set more than 1 icon.
    frame.setIconImages(TGT_ICON_LIST);
  }
}
