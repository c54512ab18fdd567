/*
 * Closes a pair of streams on its own thread, started by the constructor, so the caller does not
 * wait for the close. A null stream is skipped; an IOException is printed, and if the input close
 * throws, the output is not closed.
 */
package net.zalvodex.easyftp.ftp;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamCloser extends Thread {
    private InputStream input;
    private OutputStream output;
    private CloseListener callback = null;
    public StreamCloser(InputStream input, OutputStream output){
        this.input = input;
        this.output = output;
        this.start();
    }
    public void run(){
        try {
            if(input != null) {
                this.input.close();
            }
            if(output != null) {
                if(this.output instanceof BufferedOutputStream) {
                    ((BufferedOutputStream) this.output).flush();
                }
                this.output.close();
            }
        } catch(IOException e){
            e.printStackTrace();
        }
    }

    public interface CloseListener{
    }
}
