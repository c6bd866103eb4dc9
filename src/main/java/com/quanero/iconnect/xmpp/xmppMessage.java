/*
 * Holds one chat message that can be built from a Smack packet, a database cursor or a Parcel, and
 * is exposed to other processes through the IXmppMessage AIDL stub. The packet constructor maps
 * the Smack type onto the MSG_TYPE codes, keeps either the error text or the body, subject and
 * thread, takes its time from a delay extension when there is one, and asks the chat database for
 * an integer ID. loadData fills the stored fields from a row, and updateDB writes them back under
 * nMsgID. getView binds the message into a recycled list cell as either the received side or the
 * sent side. writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.quanero.iconnect.xmpp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanero.iconnect.R;
import com.quanero.iconnect.db.xDbMgr;
import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.utils.Log;
import com.quanero.iconnect.xmpp.aidl.IXmppMessage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.packet.DelayInformation;

//消息记录
public class xmppMessage extends IXmppMessage.Stub implements Parcelable {
	/**
	 * Log tag for messages written by this class.
	 */
	private static final String TAG = "xmppMessage";

	/**
	 * Codes kept in mMsgType; the Smack constructor maps the normal, chat, groupchat and error
	 * packet types onto the first four.
	 */
	static final public int MSG_TYPE_NORMAL = 100;
	static final public int MSG_TYPE_CHAT = 200;
	static final public int MSG_TYPE_GROUP_CHAT = 300;
	static final public int MSG_TYPE_ERROR = 400;
	static final public int MSG_TYPE_INFO = 500;
	/**
	 * Values of nType; getView draws XMPP_MSG_T_RECV as a received bubble and any other value as a
	 * sent bubble.
	 */
	static final public int XMPP_MSG_T_SEND = 0;	//发送消息
	static final public int XMPP_MSG_T_RECV = 1;	//接收消息
	/**
	 * Values of nFormat, stored in the nFormat column.
	 */
	static final public int XMPP_MSG_F_NONE = 0;
	static final public int XMPP_MSG_F_TEXT = 1;	//文本消息
	static final public int XMPP_MSG_F_MEDIA = 2;	//多媒体消息
	
   	/**
   	 * Year-month-day pattern used by getMsgDate for the date header shown above a message.
   	 */
   	final public static DateFormat mDateFormat 	= new SimpleDateFormat("yyyy-MM-dd");
   	/**
   	 * 24-hour hour:minute pattern used for the time beside each bubble.
   	 */
   	final public static DateFormat mTimeFormat 	= new SimpleDateFormat("HH:mm");
	private int 	mMsgType;			//消息类型:
	public String 	mMsgText;			//消息内容
    public String 	mTo; 				//接收者JID
    public String 	mFrom; 				//发送者JID
    /**
     * Packet ID string of the stanza, saved in the cStanzaID column; it is separate from the
     * integer storage key nMsgID.
     */
    public String 	mMsgID; 			//自定义ID
    public String 	mThread; 			//消息线程
    public String 	mSubject;			//消息主题
    //可保存数据
    public int 		nType=0;    		//消息类型(接收,发送)
    public int 		nFormat=0;    		//消息格式(文本,音频,视频)
    /**
     * getView reads -1 as error, 1 as sending and 2 as sent; any other value hides the status
     * icon.
     */
    public int 		nStat=0;    		//消息状态
    /**
     * Either the delay stamp of the packet or the time this object was built; it is stored through
     * xAppMgr.formatDate and read back through xAppMgr.parseDate.
     */
    public Date 	mMsgTime;    		//消息可记录时间
    /**
     * Key of the database row that updateDB writes; the Smack constructor fills it from
     * xDbMgr.reqTableID.
     */
    public int 		nMsgID=0;    		//消息ID
    /**
     * updateDB writes nothing while this is 0.
     */
    public int 		nChatID=0; 			//对话ID
    public int 		nMediaID=0;    		//多媒体资源ID
    
    /**
     * When true, getView shows the date header above this message.
     */
    public boolean 	mIsDateBegin= false;//在时间轴中的位置
    
    /**
     * Conversation that supplies the peer avatar; getView leaves the cell unchanged while this is
     * null, and it is not carried through a Parcel.
     */
    public  xmppChat 	mChat; 			//基于的对话
    
    View mCellView=null;
    
    //构造函数
    public xmppMessage() {
    	nMsgID	= 0;    		//消息ID
    	nChatID	= 0; 			//对话ID
    	nStat 	= 0;    		//消息状态
    	mMsgTime= new Date();    		//消息可记录时间
    }
    //构造函数
    private xmppMessage(Parcel in) {
    	// Reads fields in the exact order writeToParcel writes them; mChat and mIsDateBegin are
    	// not carried and take their defaults.
    	mMsgType = 	in.readInt();
    	mTo  	= 	in.readString();
    	mFrom 	= 	in.readString();
    	mMsgText= 	in.readString();
    	mSubject= 	in.readString();
    	mThread = 	in.readString();
    	// The time travels as epoch milliseconds.
    	mMsgTime= new Date(in.readLong());
    	mMsgID	= 	in.readString();
    	nChatID = 	in.readInt();
    	nMsgID 	= 	in.readInt();
    	nMediaID= 	in.readInt();
    	nType  	= 	in.readInt(); 
    	nFormat = 	in.readInt(); 
    	nStat 	= 	in.readInt();
    }

    public xmppMessage(String to, int msgType) {
    	mTo 		= to;
        mMsgType 	= msgType;
        // Empty strings rather than null for text, subject and thread; the sender is unknown until
        // the packet is filled.
        mMsgText 		= "";
        mSubject 	= "";
        mThread 	= "";
        mFrom 		= null;
        mMsgTime	= new Date();
    }

    public xmppMessage(String to) {
        this(to, MSG_TYPE_CHAT);
    }
    // Parcelable interface methods
    @Override
    public int describeContents() {
        // The parcel holds no file descriptors.
        return 0;
    }
    // Write the Message to the Parcel
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	// mMsgTime must be non-null, since getTime is called on it here.
    	dest.writeInt(		mMsgType);
    	dest.writeString(	mTo);
    	dest.writeString(	mFrom);
    	dest.writeString(	mMsgText);
    	dest.writeString(	mSubject);
    	dest.writeString(	mThread);
    	dest.writeLong(		mMsgTime.getTime());
    	dest.writeString(	mMsgID);
    	dest.writeInt(		nChatID);
    	dest.writeInt(		nMsgID);
    	dest.writeInt(		nMediaID);
    	dest.writeInt(		nType);
    	dest.writeInt(		nFormat);
    	dest.writeInt(		nStat);
    }
    // Static Parcelable.Creator. This is used to construct instances of the
    // Message class from the Parcel.
    final public static Parcelable.Creator<xmppMessage> CREATOR = new Parcelable.Creator<xmppMessage>() {
        // Android calls this to rebuild messages that arrive across a Binder.
        public xmppMessage createFromParcel(Parcel source) {
            return new xmppMessage(source);
        }
        public xmppMessage[] newArray(int size) {
            return new xmppMessage[size];
        }
    };

    public xmppMessage(Message smackMsg) {
    	mTo 		= smackMsg.getTo();
        // Any packet type not listed falls back to MSG_TYPE_NORMAL.
        switch (smackMsg.getType()) {
        case normal:
            mMsgType = MSG_TYPE_NORMAL;
            break;
        case chat:
            mMsgType = MSG_TYPE_CHAT;
            break;
        case groupchat:
            mMsgType = MSG_TYPE_GROUP_CHAT;
            break;
        case error:
            mMsgType = MSG_TYPE_ERROR;
            break;
        default:
            mMsgType = MSG_TYPE_NORMAL;
            break;
        }
        
        mFrom 		= smackMsg.getFrom();
        // Error packets prefer the readable error message and fall back to the condition string;
        // subject and thread stay null in that case.
        if (mMsgType == MSG_TYPE_ERROR) {
            XMPPError er = smackMsg.getError();
            String msg 	= er.getMessage();
            if (msg != null) {
                mMsgText = msg;
            } else {
                mMsgText = er.getCondition();
            }
        } else {
            mMsgText = smackMsg.getBody();
            mSubject = smackMsg.getSubject();
            mThread  = smackMsg.getThread();
        }
        //获得记录时间戳
        PacketExtension pTime = smackMsg.getExtension("delay", "urn:xmpp:delay");
        // instanceof is also false when no extension is found, which leads to the current time.
        if (pTime instanceof DelayInformation) {
        	mMsgTime = ((DelayInformation)pTime).getStamp();
        } else {
        	mMsgTime = new Date(); 
        }

        mMsgID = smackMsg.getPacketID();
        Log.d(TAG, "ID:" + mMsgID);

        // A fresh object starts with nMsgID 0, so the database is asked for an ID from the xMsgID
        // table, and the connection is closed right after.
        if( smackMsg!=null && nMsgID<=0 ){
            xDbMgr xDB = new xDbMgr(xAppMgr.getContext(),  	//程序上下文
                    xAppMgr.DB_CHAT_NAME, 						//数据库名
                    xAppMgr.DB_CHAT_VERSION);        	//数据库版本
            if (xDB != null) {
            	nMsgID = xDB.reqTableID(
            			"xMsgID", 		//表名
            			0			//增长的数值
            			);	 
                xDB.close();
            }
        }
    }
    
    
    //------------------------------------------------------------
    //获得消息记录时间
    public Date getTimestamp() {
		// Returns the same field as getMsgTime.
		return mMsgTime;
    }
    //获得消息记录时间
    public Date getMsgTime() {
		return mMsgTime;
    }
    //获得消息类型
    public int getMsgType() {
		return mMsgType;
    }
    //获得存储ID
    public int getID() {
		return nMsgID;
    }
    //获得消息发送方
    public String getFrom() {
		return mFrom;
    }
    //获得消息接收方
    public String getTo() {
		return mTo;
    }
    //获得消息内容
    public String getBody() {
		return mMsgText;
    }
    //获得消息摘要
    public String getSubject() {
        return mSubject;
    }
    //获得消息线程
    public String getThread() {
        return mThread;
    }
    //获得消息内容
    public String getMsgText() {
		return mMsgText;
    }
    //获得消息日期
    public String getMsgDate() {
		// Returns null when no time is set, rather than formatting.
		return mMsgTime==null?null:mDateFormat.format(mMsgTime); 
    }

    // Set method
    public void setBody(String body) {
    	mMsgText = body;
    }

    public void setSubject(String value) {
        mSubject = value;
    }

    public void setThread(String value) {
        mThread = value;
    }

    public void setTimestamp(Date date) {
    	// A null date here would make writeToParcel throw.
    	this.mMsgTime = date;
    }

    //生成UI接口
	public View getView(Context xContext, int position, View convertView, ViewGroup parent) {
		// Only a recycled convertView is filled; when it is null, null is returned, so the caller
		// must inflate the cell.
		View mMessageView  		= convertView;
		if (mMessageView != null) {
			TextView mDateView			= (TextView)	mMessageView.findViewById(R.id.chat_message_date);
			TextView mMsgRecv			= (TextView)	mMessageView.findViewById(R.id.chat_message_recv);
			TextView mMsgSend			= (TextView)	mMessageView.findViewById(R.id.chat_message_send);
			TextView mTimeRecv			= (TextView)	mMessageView.findViewById(R.id.chat_message_time_recv);
			TextView mTimeSend			= (TextView)	mMessageView.findViewById(R.id.chat_message_time_send);
			ImageView mAvatarRecv		= (ImageView)	mMessageView.findViewById(R.id.avatar_recv);
			ImageView mAvatarSend		= (ImageView)	mMessageView.findViewById(R.id.avatar_send);
			ImageView mImageStatus		= (ImageView)	mMessageView.findViewById(R.id.message_send_status);//发送状态

			//显示时间轴
			if (mDateView != null) {
				// Views are recycled, so the header is hidden explicitly when not needed.
				if (mIsDateBegin) {
					mDateView.setVisibility(View.VISIBLE);
					mDateView.setText(getMsgDate());
				} else {
					mDateView.setVisibility(View.GONE);
				}
			}

			// Without a chat, none of the bubble widgets are touched.
			if(mChat!=null){
				if( nType==XMPP_MSG_T_RECV){
					//获取对方头像
					if (mAvatarRecv != null) {
						mAvatarRecv.setVisibility(View.VISIBLE);
						Bitmap xBitmap = mChat.getAvatar();
						if( xBitmap!=null){
							// The avatar of the peer comes from the chat, with the default contact
							// image as fallback.
							mAvatarRecv.setImageDrawable(new BitmapDrawable(xBitmap));
						}else{
							mAvatarRecv.setImageResource(R.drawable.contacts_default);
						}
					}
					if( mMsgRecv!=null ){
						mMsgRecv.setVisibility(View.VISIBLE);
						// Text is rendered through xAppMgr.setTextViewHTML, so markup in the body
						// is interpreted.
						xAppMgr.setTextViewHTML(xContext, mMsgRecv, mMsgText);
					}
					if( mTimeRecv!=null ){
						mTimeRecv.setVisibility(View.VISIBLE);
						if( mMsgTime!=null ){
							//时间只显示小时分钟Hour:Min
							mTimeRecv.setText(mTimeFormat.format(mMsgTime));
						}
					}

					// Sent-side widgets are hidden so a cell recycled from a sent message does not
					// show both sides.
					if (mAvatarSend != null) 	
						mAvatarSend.setVisibility(View.GONE);
					if( mMsgSend!=null )
						mMsgSend.setVisibility(View.GONE);
					if( mTimeSend!=null )
						mTimeSend.setVisibility(View.GONE);
					if( mImageStatus!=null )
						mImageStatus.setVisibility(View.GONE);
				}else{
					//获取自己的头像
					if (mAvatarSend != null) {
						mAvatarSend.setVisibility(View.VISIBLE);
						// The user's own avatar is looked up under the key "me".
						Bitmap xBitmap = xAppMgr.getAvatar("me", true);
						if( xBitmap!=null){
							mAvatarSend.setImageDrawable(new BitmapDrawable(xBitmap));
						}else{
							mAvatarSend.setImageResource(R.drawable.contacts_default);
						}
					}
					if( mMsgSend!=null ){
						mMsgSend.setVisibility(View.VISIBLE);
						xAppMgr.setTextViewHTML(xContext, mMsgSend, mMsgText);
					}
					if( mTimeSend!=null ){
						mTimeSend.setVisibility(View.VISIBLE);
						// The status icon is only updated when the send time view exists; for
						// example nStat 2 shows the receipt icon and nStat 0 hides it.
						switch(nStat){
						case -1:// 错误
							mImageStatus.setVisibility(View.VISIBLE);
							mImageStatus.setImageResource(R.drawable.ic_send_err);
							break;
						case 1:// 发送中
							mImageStatus.setVisibility(View.VISIBLE);
							mImageStatus.setImageResource(R.drawable.ic_send_out);
							break;
						case 2:// 已发送
							mImageStatus.setVisibility(View.VISIBLE);
							mImageStatus.setImageResource(R.drawable.ic_send_receipt);
							break;
						default:// 默认
							mImageStatus.setVisibility(View.GONE);
							break;
						}
						//显示时间
						if( mMsgTime!=null ){
							//时间只显示小时分钟Hour:Min
							mTimeSend.setText(mTimeFormat.format(mMsgTime));
						}
					}

					// Received-side widgets are hidden for the same recycling reason as above.
					if (mAvatarRecv != null) 	
						mAvatarRecv.setVisibility(View.GONE);
					if( mMsgRecv!=null )
						mMsgRecv.setVisibility(View.GONE);
					if( mTimeRecv!=null )
						mTimeRecv.setVisibility(View.GONE);
				}
			}
		}
		// Returns the same view object that was passed in.
		return mMessageView;
	}

	//加载数据
	public void loadData(Cursor mCursor) {
    	// Column names match the keys that updateDB writes, except that cText, cFromJID, cToJID
    	// and cStanzaID feed the string fields.
    	nMsgID		= mCursor.getInt(mCursor.getColumnIndex("nMsgID"));
    	nChatID		= mCursor.getInt(mCursor.getColumnIndex("nChatID"));
    	nMediaID	= mCursor.getInt(mCursor.getColumnIndex("nMediaID"));
    	nType		= mCursor.getInt(mCursor.getColumnIndex("nType"));
    	nStat		= mCursor.getInt(mCursor.getColumnIndex("nStat"));
    	nFormat		= mCursor.getInt(mCursor.getColumnIndex("nFormat"));
    	mMsgText	= mCursor.getString(mCursor.getColumnIndex("cText"));
    	mFrom		= mCursor.getString(mCursor.getColumnIndex("cFromJID"));
    	mTo			= mCursor.getString(mCursor.getColumnIndex("cToJID"));
    	mMsgID		= mCursor.getString(mCursor.getColumnIndex("cStanzaID"));
    	
    	// The time is stored as a string and parsed back with xAppMgr.parseDate, the counterpart
    	// of formatDate in updateDB.
    	String mTimeStamp	= mCursor.getString(mCursor.getColumnIndex("nMsgTime"));
    	mMsgTime	= xAppMgr.parseDate(mTimeStamp);
	}
    //立即保存数据
	public void updateDB() {
        // Opens a new database connection for each save and closes it at the end.
        xDbMgr xDB = new xDbMgr(xAppMgr.getContext(),  	//程序上下文
                xAppMgr.DB_CHAT_NAME, 						//数据库名
                xAppMgr.DB_CHAT_VERSION);        	//数据库版本
		if ( xDB != null ) {
			// Messages not tied to a chat are not saved, but the connection is still closed.
			if(nChatID!=0 ){
			    ContentValues xKey 		= new ContentValues();
				ContentValues xData 	= new ContentValues();
				// nMsgID selects the row to update; the rest of the fields go in as data along
				// with the flag "I".
				xKey.put	( "nMsgID"	, 		nMsgID 			);
				xData.put	( "cFlag" 	,		"I"				);
				xData.put	( "nChatID"	, 		nChatID 		);
				xData.put	( "nMediaID", 		nMediaID 		);
				xData.put	( "nType", 		nType 			);
				xData.put	( "nFormat", 		nFormat 		);
				xData.put	( "nStat"	, 		nStat 			);
				xData.put	( "cFromJID", 		mFrom 			);
				xData.put	( "cToJID",		 	mTo 			);
				xData.put	( "cStanzaID", 		mMsgID 			);
				xData.put	( "cText", 			mMsgText 		);
				xData.put	( "nMsgTime",		xAppMgr.formatDate(mMsgTime));
				// Writes to the same xMsgID table that the Smack constructor asked for an ID.
				xDB.updateTable( "xMsgID", xKey, xData );
			}
			xDB.close();
		}
	}
}
