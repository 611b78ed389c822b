package com.welbenex.etp.presentation.api;

import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PartitionSetInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

public interface FormPresenter {
    /*
     * Flush of an incremental sequence to the output device, may not be empty.  Note in most environments this is likely a synchronous
     * operation from the UI thread perspective.
     */
	public void flush() throws IOException;
    
    /*
     * Symbol set control, a symbol would typically correspond to a tx+node and persist for the life of the user session. 
     * Symbols are accessible in display formatting and can be used in formatting and program logic.
     * 
     * All symbol values are treated as String encodings.
     */
    public Iterator<String> getSymbolNames();
    /**
     * Symbols are keyed by name, and all values are strings.
     */
    public Map<String, String> getSymbolMap();
    public String getSymbolValue(String key);
    public void setSymbolValue(String key, String value);
    public void removeSymbol(String key);

    /*
     * Integrity control functions, use clear to achieve defined state when physical device, 
     * user session, or other key state is lost such as after reconnect 
     */
    public void clearSymbols();
    /**
     * Resets the presenter to a defined state after loss of device or session; msg is passed to
     * the implementation for display.
     */
    public void clear(String msg);

    /*
     * Partition Set output functions, will send one or more formfeed if configured.
     */
    public void sendPartitionSet(PartitionSetInfo partitionSetInfo);
    
    /*
     * Form output function, will send one or more formfeed if configured.
     */
    public void sendForm(String text, FormSetBundleInfo fsbInfo, FormSetInfo fsInfo, FormInfo formInfo, boolean formfeed);
    
    /*
     * Send raw (styled) text.
     */
    public void sendText(String text, String encoding, boolean formfeed);

    /*
     * Receive next incoming request from client.
     * 
     * Will return a null when the connection to the UI is lost, a valid Actions request object otherwise.
     */
    public FormRequest receiveRequest();

    	/*
	 * Form producer.
	 */
	public FormProducer getFormProducer();
	
	/*
	 * Partition set producer.
	 */
	public PartitionSetProducer getPartitionSetProducer();

    /*
     * Output to designated failover device
     */
	public void dump(String text);
	public void dump(Throwable object);
	public PrintWriter getDumpPrintWriter();

	/*
	 * Console handling.
	 */
	public OutputStream getConsoleErrorStream() throws IOException;
	public OutputStream getConsoleOutputStream() throws IOException;
    public InputStream getConsoleInputStream() throws IOException;

    /**
     * Trace flag for the presenter; its effect is left to each implementation.
     */
    boolean isTrace();
    void setTrace(boolean trace);
    
}
