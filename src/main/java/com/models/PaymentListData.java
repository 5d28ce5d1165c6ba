/*
 * Mutable holder for one payment record, written through setters and read through getters. Values
 * are stored exactly as passed, so amount and date remain text and any arithmetic or date ordering
 * needs a parse first.
 */
package com.models;

/**
 * One data[] row of json.php?tag=userPaymentHistory, all values as the server's text.
 */
public class PaymentListData
{
	/**
	 * All thirteen fields share one declaration, so each is a String and stays null until its
	 * setter runs.
	 */
	private String txtb_id, txtb_name, txtb_email, txtb_image, transactionId, refferenceId, paymentType, paymentAmount, paymentDate, paymentId, paymentStatus, paymentTimeZone, paymentTimeZoneType;

	public void setTxtb_id(String txtb_id)
	{
		this.txtb_id = txtb_id;
	}

	public String getTxtb_name()
	{
		return txtb_name;
	}

	public void setTxtb_name(String txtb_name)
	{
		this.txtb_name = txtb_name;
	}

	public void setTxtb_email(String txtb_email)
	{
		this.txtb_email = txtb_email;
	}

	public String getTxtb_image()
	{
		return txtb_image;
	}

	public void setTxtb_image(String txtb_image)
	{
		this.txtb_image = txtb_image;
	}

	/**
	 * The transaction id and the payment id are kept in separate fields and set independently of
	 * each other.
	 */
	public String getTransactionId()
	{
		return transactionId;
	}

	public void setTransactionId(String transactionId)
	{
		this.transactionId = transactionId;
	}

	public void setRefferenceId(String refferenceId)
	{
		this.refferenceId = refferenceId;
	}

	public String getPaymentType()
	{
		return paymentType;
	}

	public void setPaymentType(String paymentType)
	{
		this.paymentType = paymentType;
	}

	/**
	 * Returned as stored text; for example "12.50" stays a String, so comparing two amounts
	 * without parsing compares characters rather than values.
	 */
	public String getPaymentAmount()
	{
		return paymentAmount;
	}

	public void setPaymentAmount(String paymentAmount)
	{
		this.paymentAmount = paymentAmount;
	}

	/**
	 * Returned in whatever format was passed to setPaymentDate; nothing here parses or reformats
	 * it.
	 */
	public String getPaymentDate()
	{
		return paymentDate;
	}

	public void setPaymentDate(String paymentDate)
	{
		this.paymentDate = paymentDate;
	}

	public void setPaymentId(String paymentId)
	{
		this.paymentId = paymentId;
	}

	public void setPaymentStatus(String paymentStatus)
	{
		this.paymentStatus = paymentStatus;
	}

	public void setPaymentTimeZone(String paymentTimeZone)
	{
		this.paymentTimeZone = paymentTimeZone;
	}

	public void setPaymentTimeZoneType(String paymentTimeZoneType)
	{
		this.paymentTimeZoneType = paymentTimeZoneType;
	}
}
