/*
 * Stand-in for the XEP-0184 (message delivery receipts) class that Smack 3.2.1 lacks: the
 * <request xmlns='urn:xmpp:receipts'/> extension that asks the receiver for a receipt.
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;

public class DeliveryReceiptRequest implements PacketExtension {
	public static final String ELEMENT = "request";

	public String getElementName() {
		return ELEMENT;
	}

	public String getNamespace() {
		return DeliveryReceipt.NAMESPACE;
	}

	public String toXML() {
		return "<" + ELEMENT + " xmlns='" + DeliveryReceipt.NAMESPACE + "'/>";
	}
}
