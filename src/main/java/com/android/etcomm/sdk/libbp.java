/*
 * Opens an RFCOMM link to a Bluetooth device by address and starts a BpMeasurer on its input
 * stream. It passes the reader's messages to the registered OnMeasureListener through a Handler.
 * Errors while opening go to the listener, and openDevice returns false. closeDevice stops the
 * reader and closes the socket. The no-argument Handler binds to the Looper of the thread that
 * builds libbp, so that thread must have a Looper, and all listener callbacks run on it.
 */
package com.android.etcomm.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class libbp {
	// 已成功建立到蓝牙设备的连接通道
	private BluetoothSocket socket = null;
	// Bp测量线程
	private BpMeasurer _measurer = null;
	
	// 与蓝牙设备的连接通道是否正常
	private boolean _isOpen = false;
	/**
	 * Stays true after the reader ends on a disconnect, because only closeDevice clears it.
	 */
	public boolean isOpen() { return _isOpen; }
	
	/**
	 *  打开血压蓝牙
	 * @param address 地址
	 * @return 是否打开成功
	 */
	public boolean openDevice(String address) {
		// 检查是否可以获得默认的蓝牙设备
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if(adapter == null) {
			onException(new BluetoothAdapterNotFoundException());
			return false;
		}
		
		// 检查蓝牙设备状态
		if(!adapter.isEnabled()) {
			onException(new UnableToStartServiceDiscoveryException());
			return false;
		}
		
		// Releases an earlier link and its reader, which may have ended on a disconnect.
		closeDevice();
		
		// 创建到远程蓝牙设备的连接通道
		BluetoothDevice device = adapter.getRemoteDevice(address);
		try {
			// 创建RFCOMM蓝牙数据通道，UUID为串口服务(SPP)的UUID
			socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		} catch (IOException e) {
			// 创建RFCOMM蓝牙数据通道失败
			e.printStackTrace();
			onException(new CreateSocketFailedException());
			return false;
		}
		
		// 停止搜索远程蓝牙设备
		adapter.cancelDiscovery();
		
		InputStream stream = null;
		
		// 连接蓝牙设备
		try {
			// Blocks until the link is made or fails.
			socket.connect();
		} catch (IOException e) {
			// 连接蓝牙设备失败
			try {
				socket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			onException(new ServiceDiscoveryFailedException());
			return false;
		}
		
		try {
			stream = socket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			// 创建数据读取流失败，尝试关闭连接通道
			try {
				socket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			onException(new CreateStreamFailedException());
			return false;
		}
		
		// 创建读数线程，并开始测量
		if(_measurer == null)
			_measurer = new BpMeasurer(handler, stream);
		// closeDevice() above has cleared any earlier measurer, so a Thread is never started twice.
		_measurer.start();
		
		_isOpen = true;
		
		return _isOpen;
	}
	
	/**
	 * 关闭血压仪蓝牙
	 * @return 是否成功关闭
	 */
	public boolean closeDevice() {
		// Returns false when nothing is open, so the call inside openDevice does nothing on first
		// use.
		if(!_isOpen)
			return false;
		
		// 停止测量线程
		if(_measurer != null && _measurer.isRunning()){
			// end() joins the reader, so it has stopped reading before the socket below is closed.
			_measurer.end();
		}
		_measurer = null;
				
		if(socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
		_isOpen = false;
		return true;
	}
	
	private OnMeasureListener _measureListener = null;
	
	public void setOnMeasure(OnMeasureListener listener) {
		_measureListener = listener;
	}
	
	public static final int MESSAGE_EXCEPTION = -1;
	public static final int MESSAGE_MEASURE = 1;
	
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message){
			if(message.what == MESSAGE_EXCEPTION) {
				// The casts depend on BpMeasurer sending an Exception with MESSAGE_EXCEPTION and a
				// MeasureResult with MESSAGE_MEASURE.
				onException((Exception) message.obj);
			} else if (message.what == MESSAGE_MEASURE) {
				onMeasure((MeasureResult)message.obj);
			}
		}
	};
	
	private void onException(Exception ex) {
		// With no listener set, the event is dropped.
		if(_measureListener != null)
			_measureListener.onException(ex);
	}
	
	private void onMeasure(MeasureResult result) {
		if(_measureListener != null) {
			_measureListener.onMeasure(result);
		}
	}
}
