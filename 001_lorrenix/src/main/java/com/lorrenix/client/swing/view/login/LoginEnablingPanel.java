/*
 * A card panel that shows the supplied content panel when the loggedIn flag is true, and otherwise
 * either a login view or a blank card. The constructor builds the cards and registers listeners on
 * the loggedIn and registerNewUser flags and on the login panel, then chooses the first card.
 * showCorrectPanel makes every card choice. If a flag cannot be read, the error is logged and the
 * current card stays.
 */
package com.lorrenix.client.swing.view.login;

import com.lorrenix.client.swing.menu.FlagDoesntExistException;
import com.lorrenix.client.swing.menu.FlagNotBooleanException;
import com.lorrenix.client.swing.menu.Flags;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Panel that changes its content depending on 
 * if user is logged or not. 
 *
 */
public class LoginEnablingPanel extends JPanel {

    private static final Log log = LogFactory.getLog(LoginEnablingPanel.class);

    /**
     * The gradient colour at the top of the login card; it fades to white.
     */
    private final static Color GRAD_BLUE = new Color(220, 241, 246);
    
    private final boolean isLoginPanel;
    private CardLayout cardLayout;
    /**
     * Created even when the login card is not used. In that case it is never added, yet it still
     * receives focus requests.
     */
    private LoginPanel loginPanel = new LoginPanel();
    
    /**
     * loginPanelActive chooses between the login card and the blank card for the logged-out state;
     * the given panel becomes the logged-in card.
     */
    public LoginEnablingPanel(JPanel panel, boolean loginPanelActive) {
        super();
        this.isLoginPanel = loginPanelActive;
        cardLayout = new CardLayout();
        setLayout(cardLayout);

        if(isLoginPanel){
            //set up background color
            JPanel loginWrap =
                new JPanel(new BorderLayout()) {
            	// Fills a vertical gradient from GRAD_BLUE at y=0 to white at y=300, and the area
            	// below 300 stays white. It draws a white border on a copy of g, which is disposed
            	// so the caller's Graphics is unchanged. super.paint then draws the children on
            	// top.
            	public void paint(Graphics g) {
            		Graphics2D g2 = (Graphics2D)g.create();
            		try {
            			Paint paint = new GradientPaint(0, 0, GRAD_BLUE, 
            					0 , 300, Color.white);
            			g2.setPaint(paint);
            			g2.fillRect(0, 0, getWidth(), getHeight());
            			
                        g2.setColor(Color.white);
                        // drawRect covers width+1 by height+1 pixels, so subtracting 1 keeps the
                        // border inside the panel.
                        g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
            		} finally {
            			g2.dispose();
            		}
            		super.paint(g);
            	}
            };
            // If the panel were opaque, its background fill in super.paint would cover the
            // gradient.
            loginWrap.setOpaque(false);
            
            //offline start button at the bottom
            JPanel bottomBar = new JPanel(new BorderLayout());
            // Transparent so the gradient shows behind the start-offline button, which sits on the
            // right.
            bottomBar.setOpaque(false);
            bottomBar.add(loginPanel.startOffline,BorderLayout.EAST);
            loginWrap.add(bottomBar, BorderLayout.SOUTH);
            
            //add the login panel
            loginWrap.add(loginPanel, BorderLayout.CENTER);
            //add as a card
            add(loginWrap, "login");
        }else {
            add(new JPanel(), "blank");
        }
        add(panel, "panel");
        
        // On any loggedIn change the card is switched, and on logout focus moves into the login
        // form.
        Flags.addPropertyChangeListener("loggedIn", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                showCorrectPanel();
                
                if(!Flags.getBooleanFlag("loggedIn")){
                    loginPanel.requestIntelligentFocus();
                }
            }
        });

        Flags.addPropertyChangeListener("registerNewUser", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                showCorrectPanel();
            }
        });

        // No property name is given, so any property change on the login panel requests focus
        // again.
        loginPanel.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                loginPanel.requestIntelligentFocus();
            }
        });
        
        showCorrectPanel();
        loginPanel.requestIntelligentFocus();
    }
    
    /**
     * loggedIn takes priority over registerNewUser. For example, with loggedIn false, the login
     * card in use and registerNewUser true, the "register" card is chosen.
     */
    private void showCorrectPanel(){
        try {
            if(Flags.getBooleanFlag("loggedIn")) {
                cardLayout.show(this, "panel");
            }
            else {
                if(isLoginPanel) {
                    if(Flags.getBooleanFlag("registerNewUser")){
                        cardLayout.show(this, "register");
                    } else {
                        cardLayout.show(this, "login");
                    }
                }else {
                    cardLayout.show(this, "blank");
                }
            }
        } catch (FlagDoesntExistException e) {
            // If a flag is missing or not boolean, the error is logged and the visible card is
            // left unchanged.
            log.error(e,e);
        } catch (FlagNotBooleanException e) {
            log.error(e,e);
        }  
    }
    
}
