/*
 * Reads the device stream on a background thread and builds up the text it receives. It takes
 * readings from 32-character frames that start with "A000" and posts each one to the handler as
 * MESSAGE_MEASURE. Any exception ends the loop and posts MESSAGE_EXCEPTION with a
 * DeviceDisconnectedException. The owner calls start(), then end().
 */
package com.android.etcomm.sdk;

import android.os.Handler;
import android.os.Message;

import java.io.InputStream;

class BpMeasurer extends Thread {
	/**
	 * Volatile so that a false written by end() on another thread is seen by the loop in run().
	 */
	private volatile boolean _isRunning = false;
	public boolean isRunning() { return _isRunning;	}
	
	private Handler _handler = null;
	private InputStream _stream = null;
	
	public BpMeasurer(Handler handler, InputStream stream) {
		_handler = handler;
		_stream = stream;
		// Set before start(), so that an end() that comes before run() still stops the loop.
		_isRunning = true;
	}
	
	@Override
	public void run() {
		String buffer = "";
		try {
			while(_isRunning) {
				Thread.sleep(1);
				int bytes = 0;
				// Drains every byte now available before looking for a frame.
				while((bytes = _stream.available()) > 0) {
					byte[] data = new byte[bytes];
					int length = _stream.read(data);
					if(length > 0)
						buffer = buffer + new String(data);
				}
				
				// 从缓冲区中获取一次可用的测量数据
				int startPos = buffer.indexOf("A000");
				// 在最新的缓冲区中没有找到新的内容
				if(startPos == -1)
					continue;
				int bufferLength = buffer.length() - startPos;
				// 找到的内容不足一次读数的长度
				if(bufferLength < 32)
					continue;
				
				// 处理数据
				String strSbp = buffer.substring(startPos + 4, startPos + 8);
				String strDbp = buffer.substring(startPos + 8, startPos + 10);
				String strPulse = buffer.substring(startPos + 10, startPos + 12);
				// Drops everything up to the end of the frame just parsed and keeps any later text
				// for the next pass.
				buffer = buffer.substring(startPos + 32, buffer.length());
				
				// Fields are hex text, so "A000" followed by "0078", "50" and "48" gives SBP 120,
				// DBP 80 and pulse 72. A non-hex field throws, and that ends the thread as a
				// disconnect.
				MeasureResult result = new MeasureResult(Integer.parseInt(strSbp, 16),
						Integer.parseInt(strDbp, 16), Integer.parseInt(strPulse, 16));
				Message message = new Message();
				message.what = libbp.MESSAGE_MEASURE;
				message.obj = result;
				
				_handler.sendMessage(message);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			_isRunning = false;
			
			Message message = new Message();
			message.what = libbp.MESSAGE_EXCEPTION;
			message.obj = new DeviceDisconnectedException();
			_handler.sendMessage(message);
		}
	}
	
	public void end() {
		if(_isRunning) {
			_isRunning = false;
			try {
				// Blocks the caller until run() has left its loop, which takes at most one more
				// pass.
				this.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
