/*
 * Parses a data reply and routes it by action id to the listener stored in the CommandContext. The
 * payload is a two-byte status, then a two-byte action id, then a JSON text body. Each action
 * casts the listener to the type its request used and updates Preferences where needed. Most
 * actions report through the main-thread post helpers, but actions 2 and 3 call the listener
 * directly. Any exception while parsing becomes a parse-exception error on the listener.
 */
package j;

import android.content.Context;

import com.bmob.btp.callback.BaseListener;
import com.bmob.btp.callback.CommandListener;
import com.bmob.btp.callback.CommonListener;
import com.bmob.btp.callback.SubmitListener;
import com.bmob.btp.callback.ThumbnailListener;
import com.bmob.btp.callback.VideoPlayListener;
import com.bmob.utils.BmobLog;
import com.bmob.utils.CommonUtils;

import util.ByteUtil;

import model.DeveloperConfig;
import model.NetworkIpResult;
import model.SubmitResult;
import model.ThumbnailResult;
import model.VideoPlayInfo;

import org.json.JSONObject;

import session.CommandContext;
import session.SessionManager;

import common.ErrorCode;
import common.SessionInfo;

import config.Preferences;

import packet.IncomingPacket;

import socket.Channel;

public class GetDataCommand extends CommandBase {
	private IncomingPacket packet;
	private Context context;


	/**
	 * Returns false regardless of the finished flag that execute sets.
	 */
	@Override
	public final boolean isFinished() {
		return false;
	}

	@Override
	public final void close() {
	}

	/**
	 * Depends on the packet and context stored by execute, so calling it before execute fails on
	 * the null packet.
	 */
	@Override
	public final void clear(){
		//清除全局任务
		SessionManager.getInstance(context).remove(
				this.getCommandId(), this.getSessionInfo());
	}

	@Override
	public final int getCommandId(){
		return this.packet.getCommandId();
	}

	@Override
	public final SessionInfo getSessionInfo(){
		return this.packet.getSessionInfo();
	}

	@Override
	public final void execute(Context ctx, Channel channel, CommandContext sessionContext){

		this.packet = sessionContext.getPacket();
		this.context = ctx;

		if(this.packet != null){
			short action_id =0;      //操作id
			// Declared outside the try so the catch can report to the same listener. If the cast
			// fails it stays null, and the error post then does nothing.
			BaseListener listener = null;
			int status_code = 0;
			try {

				byte[] data = this.packet.getData();
				//获取具体的回调
				listener = (BaseListener)sessionContext.getListener();

				//取出响应状态值
				byte[] header_status = new byte[2];
				for (int i = 0; i < header_status.length; i++) {
					header_status[i] = data[i];
				}
				//获取状态码
				status_code = ErrorCode.Success.getValue() + ByteUtil.toInt(header_status);
				ErrorCode result = ErrorCode.fromCode(status_code);

				if(result == ErrorCode.Success){

					//取出操作id
					byte[] header_operation = new byte[2];
					header_operation[0] = data[2];
					header_operation[1] = data[3];

					action_id = ByteUtil.toShort(header_operation);

					//取出数据
					byte[] info = new byte[data.length - 4];
					for (int i = 0; i < info.length; i++) {
						info[i] = data[i + 4];
					}

					String info2 = ByteUtil.bytesToString(info);
					JSONObject jo = new JSONObject(info2);

					// One Preferences instance serves actions 0 and 3. The userDns saved by action
					// 0 is the prefix later joined to thumbnail and upload URLs.
					Preferences pf = new Preferences(ctx);
					if(action_id == 0){
						BmobLog.i("CommandGetData0---->获取开发者配置信息:"+info2);
						DeveloperConfig dt = new DeveloperConfig(jo);
						pf.setValue("userDns",dt.getDns());
						pf.setValue("userFileLimit", String.valueOf(dt.getFileLimit()));
						pf.setValue("userScaleModels", CommonUtils.listToString(dt.getScaleModels()));
						//保存服务器的时间的间隔
						pf.setLongValue("server_interval", dt.getServerInterval());

						CommonListener ct = (CommonListener)listener;
						if(ct != null){
							ct.onSuccess();
						}

						finished = true;
					}else if(action_id == 1){  //获取缩略图信息
						BmobLog.i("CommandGetData1---->请求缩略图生成请求返回："+info2);
						ThumbnailListener tl = (ThumbnailListener)sessionContext.getListener();
						ThumbnailResult tt = new ThumbnailResult(jo);
						byte r = tt.getResult();
						// Only result bytes 1 and 0 are handled; any other value posts nothing but
						// still sets finished.
						if(r == 1){
							String userDns = new Preferences(ctx).getValue("userDns", "");
							// The URL from the server is prefixed with the userDns saved by action
							// 0.
							String url = userDns+tt.getUrl();
							String fileId = tt.getFileId();
							postResponse(new ThumbnailSuccessRunnable(tl, fileId,url));
						}else if(r == 0){
							postError(tl, ErrorCode.SDK_ERROR_THUMBNAIL_SUMBIT_TASK_FAIL.getValue(),ErrorCode.messageOf(ErrorCode.SDK_ERROR_THUMBNAIL_SUMBIT_TASK_FAIL));
						}
						finished = true;

					}else if(action_id == 2){//上报数据
						BmobLog.i("CommandGetData2---->执行上报请求返回："+info2);
						CommonListener ct = (CommonListener)sessionContext.getListener();
						int r = jo.getInt("r");
						if(r == 1){

							// Called directly on the current thread rather than posted to the main
							// thread.
							ct.onSuccess();
						}else{
							ct.onError(ErrorCode.SDK_ERROR_REPORT_FAIL.getValue(),ErrorCode.messageOf(ErrorCode.SDK_ERROR_REPORT_FAIL));
						}
						finished = true;
					} else if (action_id == 3) {// 获取外网IP的响应
						BmobLog.i("CommandGetData3---->获取外网IP请求返回："+info2);
						NetworkIpResult r = new NetworkIpResult(jo);
						String ip = r.getIp();
						long api_time = r.getTime();
						// Read from the device clock in seconds. The stored interval is device
						// time minus the reply's time, e.g. 1000 − 990 = 10, and it overwrites the
						// value saved by action 0.
						long server_time = System.currentTimeMillis() / 1000;
						long interval = (server_time - api_time);
						pf.setValue("network_ip", ip);
						pf.setLongValue("server_interval", interval);
						CommandListener ct = (CommandListener)sessionContext.getListener();
						ct.onSuccess(ip);
						finished = true;
					}else if(action_id == 4){	//提交切片任务返回
						BmobLog.i("CommandGetData4---->提交切片任务请求返回："+info2);
						SubmitListener sl = (SubmitListener)sessionContext.getListener();
						SubmitResult bf = new SubmitResult(jo);
						byte jobStatus = bf.getStatus();
						byte progress = bf.getProgress();
						// Status 1 only logs. Status 9 reports progress, and 3, or 4 with progress
						// 100, reports success. Every other status is mapped to a job error. Only
						// the success branches set finished.
						if(jobStatus == 1){
							BmobLog.i("CommandGetData4---->切片任务提交成功，正在执行中...");
						}else{
							if(jobStatus == 9){  //进度更新
								postResponse(new SubmitProgressRunnable(sl,progress));
							}else if(jobStatus == 3){
								postSubmitSuccess(bf.getResult(),sl);
								finished = true;

							}else if(jobStatus == 4 && progress ==100){
								postSubmitSuccess(bf.getResult(),sl);
								finished = true;
							}else{
								postError(sl, ErrorCode.getJobErrorCode(jobStatus), ErrorCode.getJobErrorMessage(jobStatus));
							}
						}
					}else if(action_id == 5){	//转换播放地址并获取广告链接的请求返回
						BmobLog.i("CommandGetData5---->转换播放地址并获取广告链接的请求返回："+info2);
						VideoPlayListener vl = (VideoPlayListener)sessionContext.getListener();
                        VideoPlayInfo videoPlayInfo = new VideoPlayInfo(jo).withSession(this.getCommandId(),this.getSessionInfo());
						byte flags = videoPlayInfo.getFlag();
						// Flags 0 and 1 are both reported as success with the same arguments. Flag
						// 2 is an error, and any other value posts nothing.
						if(flags == 0){
							postVideoPlaySuccess(vl,videoPlayInfo);
						}else if(flags == 1){
							postVideoPlaySuccess(vl,videoPlayInfo);
						}else if(flags == 2){
							postError(vl, ErrorCode.SDK_ERROR_VIDEO_PLAY_CONVERT_FAIL.getValue(),ErrorCode.messageOf(ErrorCode.SDK_ERROR_VIDEO_PLAY_CONVERT_FAIL));
						}


						finished = true;
					}else if(action_id == 6){	//播放者统计信息的请求返回
						BmobLog.i("CommandGetData4---->提交播放的统计信息的请求返回："+info2);
						CommonListener ct = (CommonListener)sessionContext.getListener();
						int r = jo.getInt("r");
						if(r == 1){
							postResponse(new CommonSuccessRunnable(ct));

						}else{
							postError(ct, ErrorCode.SDK_ERROR_REPORT_FAIL.getValue(),ErrorCode.messageOf(ErrorCode.SDK_ERROR_REPORT_FAIL));
						}
						finished = true;

					}
					// Every reply with a success status that parses without error returns here,
					// including one with an unknown action id, which reports nothing.
					return;

				}else{
					BmobLog.i("CommandGetData-->状态码错误："+status_code);
				}


			}catch(Exception e){
				BmobLog.i("CommandGetData("+action_id+")解析返回的数据出错："+e);
				postError(listener, ErrorCode.SDK_ERROR_PARSE_EXCEPTION.getValue(), e.getMessage());
				return;
			}

			// Reached only for a status other than success. It reports that status code, and any
			// exception from mapping it is swallowed, so no second error is raised.
			try {
				postError(listener,status_code,ErrorCode.messageOf(ErrorCode.fromCode(status_code)));
			}catch(Exception e){

			}
		}
	}


}
