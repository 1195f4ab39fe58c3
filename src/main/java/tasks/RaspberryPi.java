package tasks;

import QualaLor.Start;

import com.pi4j.io.gpio.GpioController;
import com.pi4j.io.gpio.GpioFactory;
import com.pi4j.io.gpio.GpioPin;
import com.pi4j.io.gpio.GpioPinDigitalInput;
import com.pi4j.io.gpio.GpioPinDigitalOutput;
import com.pi4j.io.gpio.Pin;
import com.pi4j.io.gpio.PinPullResistance;
import com.pi4j.io.gpio.PinState;
import com.pi4j.io.gpio.RaspiPin;
import com.pi4j.io.gpio.event.GpioPinDigitalStateChangeEvent;
import com.pi4j.io.gpio.event.GpioPinListener;
import com.pi4j.io.gpio.event.GpioPinListenerDigital;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class RaspberryPi extends Task {
	
	/**
	 * Maps the numeric prefix of a "N.pin" key to a RaspiPin; the constructor fills indexes 0
	 * through 20.
	 */
	Pin[] PINS = new Pin[30];
	/**
	 * Shared by all instances; the constructor gets the factory instance only while this is null.
	 */
	static GpioController gpio = null;
	/**
	 * Keyed by pin number as a string; each record holds mode, modal, state, changes, name,
	 * blocking and the provisioned pin object. It also serves as the lock in stateChange.
	 */
	Properties pins = new Properties();
	boolean kill_controller = true;
	/**
	 * Set from state_changes and decremented by every listener event; the wait loop keeps running
	 * while it is above zero.
	 */
	int required_changes = 0;
	/**
	 * Maximum wait in milliseconds; 0 means wait with no limit.
	 */
	long timeout = 0;
	/**
	 * When true, only pins that changed at least once are emitted; any value other than "true" for
	 * add_changed turns this off.
	 */
	boolean add_changed = true;
	
    public RaspberryPi(Properties prefs, Vector items, Properties info, Vector threads) {
        super(prefs, items, info, threads);

        if( gpio == null)
        	gpio = GpioFactory.getInstance();
        
        int x = 0;
        PINS[x++] = RaspiPin.GPIO_00;
        PINS[x++] = RaspiPin.GPIO_01;
        PINS[x++] = RaspiPin.GPIO_02;
        PINS[x++] = RaspiPin.GPIO_03;
        PINS[x++] = RaspiPin.GPIO_04;
        PINS[x++] = RaspiPin.GPIO_05;
        PINS[x++] = RaspiPin.GPIO_06;
        PINS[x++] = RaspiPin.GPIO_07;
        PINS[x++] = RaspiPin.GPIO_08;
        PINS[x++] = RaspiPin.GPIO_09;
        PINS[x++] = RaspiPin.GPIO_10;
        PINS[x++] = RaspiPin.GPIO_11;
        PINS[x++] = RaspiPin.GPIO_12;
        PINS[x++] = RaspiPin.GPIO_13;
        PINS[x++] = RaspiPin.GPIO_14;
        PINS[x++] = RaspiPin.GPIO_15;
        PINS[x++] = RaspiPin.GPIO_16;
        PINS[x++] = RaspiPin.GPIO_17;
        PINS[x++] = RaspiPin.GPIO_18;
        PINS[x++] = RaspiPin.GPIO_19;
        PINS[x++] = RaspiPin.GPIO_20;
    }

    public Task go() {
        this.run();
        return null;
    }


    public void run() {
        try {
        	// The input items are copied to the output first; older pin items among them are
        	// removed near the end.
        	newItems.addAll(items);

            msg("Raspberry Pi");

            // create gpio controller  
            GpioController gpio = GpioFactory.getInstance();

            // Get the user preferences for the jobs list.
            Vector v = (Vector)prefs.get("prop_item");
            
            //  Convert vector to Properties...
            Properties prop_item = new Properties();
            // Flattens the list of key/val entries into one Properties; a duplicate key keeps the
            // last value, and a missing val becomes "".
            for(int x = 0; x < v.size(); x++) {
                Properties p = (Properties)v.elementAt(x);
                prop_item.put(p.getProperty("key"), p.getProperty("val", ""));
            }

            // read in the settings
            Enumeration keys = prop_item.keys();
            // Read/Write values
            while( keys.hasMoreElements() )
            {
                String key = keys.nextElement().toString();
                String val = prop_item.getProperty(key,"").trim();
                
                // The pin number is the text before the first dot, so "4.read" selects pin 4; a
                // value of "block" makes that read pin modal.
                if( key.endsWith(".read") )
                {
                	// .read with BLOCK marks the pin as modal
                    int i = Integer.parseInt(key.substring(0,key.indexOf(".")).trim());
                    Properties p = (Properties)pins.get(""+i);
                    if( p == null )
                    {
                        p = new Properties();
                    }
                    pins.put(""+i, p);

                    // set the mode
                    p.put("mode", "read");
                    p.put("modal", ""+val.equalsIgnoreCase("block"));
                }
                else if( key.endsWith(".write") )
                {
                	// .write with HIGH or LOW sets the output state
                    int i = Integer.parseInt(key.substring(0,key.indexOf(".")).trim());
                    Properties p = (Properties)pins.get(""+i);
                    if( p == null )
                    {
                        p = new Properties();
                    }
                    pins.put(""+i, p);

                    // set the mode
                    p.put("mode", "write");
                    p.put("modal", "false");
                    // Any value other than "high", in any case, drives the pin LOW.
                    p.put("state",val.equalsIgnoreCase("high") ? "HIGH" : "LOW");
                } else if( key.equalsIgnoreCase("state_changes") ) {
                	// will block until reach or exceed this many changes
                	
                	this.required_changes = Integer.parseInt(val);
                } else if( key.equalsIgnoreCase("timeout") ) {
                	// maximum time in milliseconds to wait
                	
                	this.timeout = Long.parseLong(val);
                } else if( key.equalsIgnoreCase("kill") ) {
                	// shut down the controller when done unless "false"
                	
                	kill_controller = !val.equalsIgnoreCase("false");
                } else if( key.equalsIgnoreCase("add_changed") ) {
                	// will only add pins to the pipeline that changed at least once.
                	
                	add_changed = val.equalsIgnoreCase("true");
                }
            }
            
            // provision the pins
            keys = prop_item.keys();
            // Provisioning is a second pass because Properties enumeration order is unspecified,
            // so every pin's mode must be recorded before any pin is created.
            while( keys.hasMoreElements() )
            {
                String key = keys.nextElement().toString();
                String val = prop_item.getProperty(key);

                if( key.endsWith(".pin") )
                {
                    int i = Integer.parseInt(key.substring(0,key.indexOf(".")).trim());

                    // The pull resistance is chosen by substring, checking DOWN first; for example
                    // "pull_up" gives PULL_UP, and a value matching none of the three keeps
                    // PULL_DOWN.
                    PinPullResistance ppr = PinPullResistance.PULL_DOWN;
                    if( val.toUpperCase().indexOf("DOWN")>=0 )
                    {
                        ppr = PinPullResistance.PULL_DOWN;
                    }
                    else if( val.toUpperCase().indexOf("UP")>=0 )
                    {
                        ppr = PinPullResistance.PULL_UP;
                    }
                    else if( val.toUpperCase().indexOf("OFF")>=0 )
                    {
                        ppr = PinPullResistance.OFF;
                    }

                    // get the collection of properties
                    Properties p = (Properties)pins.get(""+i);
                    if( p == null )
                    {
                        p = new Properties();
                    }
                    pins.put(""+i, p);
                    
                    // The change count restarts at 0 on every run, even for a reused pin record.
                    p.put("changes", "0");
                    // A pin with no .read or .write key is a modal read pin.
                    p.put("modal", p.getProperty("modal","true"));

                    p.put("name", ""+i);

            		// reuse an already provisioned pin with this name
                    Collection col = gpio.getProvisionedPins();
                    // Scans the provisioned pins for one named with this number; pin2 ends up null
                    // if none matches.
                    Object[] pins2 = col.toArray();
                    GpioPin pin2 = null;
                    for( int x =0; x < pins2.length; x++ )
                    {
                    	pin2 = (GpioPin)pins2[x];
                    	if( pin2.getName().equals(""+i) )
                    		break;
                    	else
                    		pin2 = null;
                    }
                    if( p.getProperty("mode","read").equalsIgnoreCase("read") )
                    {
                    	// A reused pin of the wrong kind is unprovisioned so it can be provisioned
                    	// again as an input.
                    	if( pin2 != null && !(pin2 instanceof GpioPinDigitalInput) )
                    	{
                    		gpio.unprovisionPin(new GpioPin[] {pin2});
                    		pin2 = null;
                    	}
                    	
                    	GpioPinDigitalInput pin = null;
                    	if( pin2 != null )
                    		pin = (GpioPinDigitalInput)pin2;
                    	else
	                        pin = gpio.provisionDigitalInputPin(PINS[i], ppr);
	                    // Naming the pin with its number lets a later run find it again and lets
	                    // the listener parse the number back out with Integer.parseInt.
	                    pin.setName(""+i);
	                    p.put("pin", pin);
	                    p.put("state", ""+pin.getState());
                    }
                    else if( p.getProperty("mode","read").equalsIgnoreCase("write") )
                    {
                    	if( pin2 != null && !(pin2 instanceof GpioPinDigitalOutput) )
                    	{
                    		gpio.unprovisionPin(new GpioPin[] {pin2});
                    		pin2 = null;
                    	}
                    	
                    	GpioPinDigitalOutput pin = null;
                    	if( pin2 != null )
                    		pin = (GpioPinDigitalOutput)pin2;
                    	else
	                        pin = gpio.provisionDigitalOutputPin(PINS[i], p.getProperty("state", "LOW").equalsIgnoreCase("HIGH")?PinState.HIGH:PinState.LOW);
                    	
                    	// drive the output
                    	pin.setState(p.getProperty("state", "LOW").equalsIgnoreCase("HIGH")?PinState.HIGH:PinState.LOW);
	                    pin.setName(""+i);
	                    p.put("pin", pin);
	                    p.put("state", ""+pin.getState());
                    }
                }
            }
            
            // tag the read pins with this task and attach listeners
            for(int x = 0; x < 31; x++ )
            {
            	Properties p = (Properties)pins.get(""+x);
            	if( p != null && p.getProperty("mode","read").equalsIgnoreCase("read") )
            	{
            		// set up the listener for these pins
            		GpioPinDigitalInput pin = (GpioPinDigitalInput)p.get("pin");
            		
            		// The listener finds its task through this tag, and it is added only when the
            		// pin has no listeners. As a result, a reused pin's existing listener forwards
            		// events to whichever task set the tag last.
            		pin.setTag(this);
            		if( pin.getListeners().size() == 0 )
            		{
	            		pin.addListener(new GpioPinListener[] {new GpioPinListenerDigital() {
	    					public void handleGpioPinDigitalStateChangeEvent(GpioPinDigitalStateChangeEvent event) {
	    						// record the state change in the pins structure
	    						RaspberryPi thisObj = (RaspberryPi)event.getPin().getTag();
	    						if( thisObj != null )
	    							thisObj.stateChange(Integer.parseInt(event.getPin().getName()), ""+event.getState());
	    					}
	    		        }
	                    });
            		}
    				// Modal read pins start as blocking, and stateChange clears the flag on their
    				// first event.
    				if( p.getProperty("modal","true").equals("true") )
    					p.put("blocking", "true");
            	}

            }
            
            // Start time for the timeout check.
            long start = System.currentTimeMillis();
            // keep looking?
            int blocking_count = 1;
            // blocking_count starts at 1 so the loop body runs at least once. For example, with
            // state_changes=3 and two modal read pins, it waits until both pins have changed and
            // three events have arrived in total.
            while( blocking_count > 0 || required_changes > 0 ) {
            	
            	// see if we should wait or continue...
	            blocking_count = 0;
            	{
            		Start.checkStatus(tracker, this);
                    for(int x = 0; x < 31; x++ )
	                {
	                	Properties p = (Properties)pins.get(""+x);
	                	if( p != null )
	                	{
			                if( p.getProperty("mode","read").equalsIgnoreCase("read") && p.getProperty("modal","true").equals("true") && p.getProperty("blocking","").equalsIgnoreCase("true") )
	                		{
	                			blocking_count++;
	                		}
	                		Start.checkStatus(tracker, this);
	                	}
	                }
                }
                // Once the timeout passes, the loop exits even if pins are still blocking or
                // required changes remain.
                if( timeout > 0 && System.currentTimeMillis() - start > timeout )
                {
            		break;
                }
            	// Polls every 100 ms, because state changes arrive on listener threads.
            	Thread.sleep(100);
            }
            // Only the controller obtained in run is shut down, and kill_controller is true unless
            // kill is "false".
            if( kill_controller )
            {
                // shutdown the controller now
                gpio.shutdown();
                gpio = null;
            }

            // see if we are bringing in any pipeline state, removing any references to old pi items
            for( int x = newItems.size()-1; x>=0; x-- )
            {
                Properties p = (Properties)newItems.elementAt(x);
                // Earlier items whose url starts with "pin:/" and whose name matches a configured
                // pin are dropped, so the fresh entries replace them.
                if( p.getProperty("url").startsWith("pin:/") && pins.containsKey(p.getProperty("name")) )
                	newItems.removeElementAt(x);
        		Start.checkStatus(tracker, this);
            }

            // output the pins as new items for the pipeline
            for(int x = 0; x < 31; x++ )
            {
            	Properties p = (Properties)pins.get(""+x);
            	if( p != null )
            	{
       		        p.put("url","pin://"+x+"/"+p.getProperty("mode")+"/"+p.getProperty("state"));
            		if( !add_changed || Integer.parseInt(p.getProperty("changes")) > 0 )
            		{
            			// The emitted copy leaves out the pin object, so the item carries only the
            			// string entries.
            			Properties p2 = (Properties)p.clone();
            			p2.remove("pin");
                    	newItems.addElement(p2);
            		}
            		// Next the tag is cleared, so later events on this pin find no task and are
            		// ignored.
            		Start.checkStatus(tracker, this);
            		((GpioPin)p.get("pin")).setTag(null);
            	}

            }
        } catch (Exception e) {
        	// Errors are printed and recorded as the task error; newItems keeps whatever was
        	// already added.
        	e.printStackTrace();
            msg(e);
            error = e;
        }
    }
    
    /**
     * Called from the GPIO listener thread and synchronized on pins. Each event stores the new
     * state, clears blocking, adds one to changes and decrements required_changes, which can go
     * below zero when more events arrive than were required.
     */
    public void stateChange(int i, String state)
    {
    	synchronized (pins) {
    		Properties p = (Properties)pins.get(""+i);
    		p.put("state", state);
    		p.put("blocking", "false");
    		msg("State change for pin "+i+":"+state);
    		p.put("changes", ""+(Integer.parseInt(p.getProperty("changes", "0"))+1));
    		required_changes--;
    	}
    }	

}
