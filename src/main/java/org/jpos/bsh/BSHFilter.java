/*
 * Filters an ISO message by running each configured "source" script in order through BeanShell.
 * Each script sees the channel, the message, the log event and the configuration as variables. The
 * message produced by one script is the input to the next.
 */
package org.jpos.bsh;

import bsh.Interpreter;
import bsh.TargetError;

import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.core.ReConfigurable;
import org.jpos.iso.ISOChannel;
import org.jpos.iso.ISOFilter;
import org.jpos.iso.ISOMsg;
import org.jpos.util.LogEvent;

public class BSHFilter implements ISOFilter, ReConfigurable {
    Configuration cfg;

    public void setConfiguration (Configuration cfg)
        throws ConfigurationException
    {
        this.cfg = cfg;
    }
    public ISOMsg filter (ISOChannel channel, ISOMsg m, LogEvent evt) 
        throws VetoException 
    {
        // If there are no entries, the message is returned unchanged.
        String[] source = cfg.getAll ("source");
        for (int i=0; i<source.length; i++) {
            try {
                // A fresh interpreter per script keeps variables from leaking between scripts.
                Interpreter interpreter = new Interpreter ();
                interpreter.set ("channel", channel);
                interpreter.set ("message", m);
                interpreter.set ("evt", evt);
                interpreter.set ("cfg", cfg);
                Object result = interpreter.source (source[i]);
                // A script can replace the message either by returning an ISOMsg or by reassigning
                // the message variable.
                if (result instanceof ISOMsg)
                    m = (ISOMsg) result;
                else
                    m = (ISOMsg) interpreter.get ("message");
            } catch (TargetError e) {
                // A veto thrown inside a script arrives wrapped in TargetError, so it is unwrapped
                // and rethrown. Other errors are only logged, and the chain continues with the
                // current message.
                if (e.getTarget() instanceof VetoException)
                    throw (VetoException) e.getTarget();
                evt.addMessage (e);
            } catch (Exception e) {
                if (e instanceof VetoException)
                    throw (VetoException) e;

                evt.addMessage (e);
            }
        }
        return m;
    }
}
