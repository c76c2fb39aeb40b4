/*
 * Holds one payment record as a plain bean of getters and setters, next to integer code tables.
 * The code tables share prefixes with the Integer fields they are named for: account type, stream
 * status, reason and trade type. Nothing in the class checks that a stored value is one of these
 * codes, and the setters accept any value. All fields are boxed and start as null, so callers must
 * null-check before unboxing into primitives.
 */
package com.allavik.homemaking.server.bean;

public class PaymentInfo {

    /**
     * Account-type codes do not run in sequence: cash is 1, while the others sit at 100, 101, 200,
     * 201 and 300.
     */
    public static final int PAYMENT_ACCOUNT_CASH = 1;

    /**
     * 贝库子
     */
    public static final int PAYMENT_ACCOUNT_BEANS = 101;
    /**
     * 预存款账户支付
     */
    public static final int PAYMENT_ACCOUNT_PREDEMPOSIT = 100;
    /**
     * 电子钥匙支付
     */
    public static final int PAYMENT_ACCOUNT_ECARD = 200;

    public static final int PAYMENT_ACCOUNT_ECARD_PERSON = 201;

    /**
     * 支付宝
     */
    public static final int PAYMENT_ACCOUNT_ALIPAY = 300;

    /**
     * Status codes 1 to 3. The value 1 is also used by PAYMENT_ACCOUNT_CASH,
     * PAYMENT_REASON_CONSUME and TRADE_95002, so an integer alone does not say which table it
     * belongs to; only the field holding it does.
     */
    public static final int PAYMENT_PENDING    = 1;
    public static final int PAYMENT_SUCCESS    = 2;
    public static final int PAYMENT_FAILED     = 3;

    /**
     * Reason codes 1 to 4. paymentReasonDesc is separate free text, and no link between it and
     * these codes is enforced.
     */
    public static final int PAYMENT_REASON_CONSUME = 1;
    public static final int PAYMENT_REASON_RECHARGE = 2;
    public static final int PAYMENT_REASON_WITHDRAWALS = 3;
    public static final int PAYMENT_REASON_REFUND = 4;

    /**
     * Trade-type codes 1 to 3, used with tradeType.
     */
    public static final int TRADE_95002 = 1;
    public static final int TRADE_96890 = 2;
    public static final int TRADE_RECHARGE = 3;

    /**
     * Identifiers are boxed Long, so a record can carry null ids.
     */
    private Long id;
    private Long careTransId;
    private Long customerId;

    private Integer paymentAccountType;
    private Integer paymentReason;
    private String  paymentReasonDesc;
    private Integer paymentReferenceId;
    private Integer tradeType;
    private Integer paymentStreamStatus;

    /**
     * Nullable boxed amount; unboxing a null into a double throws NullPointerException.
     */
    private Double paymentAmount;
    private String subject;
    private String body;
    /**
     * Boxed Boolean, so null, true and false are three distinct states, and unboxing null throws.
     */
    private Boolean mergeBalance;
    private String  alipayUrl;

    /**
     * Kept as a String, so its format is whatever the producer wrote; the bean does no parsing.
     */
    private String lastUpdatedDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCareTransId() {
        return careTransId;
    }

    public void setCareTransId(Long careTransId) {
        this.careTransId = careTransId;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public Integer getPaymentAccountType() {
        return paymentAccountType;
    }

    public void setPaymentAccountType(Integer paymentAccountType) {
        this.paymentAccountType = paymentAccountType;
    }

    public Integer getPaymentReason() {
        return paymentReason;
    }

    public void setPaymentReason(Integer paymentReason) {
        this.paymentReason = paymentReason;
    }

    public String getPaymentReasonDesc() {
        return paymentReasonDesc;
    }

    public void setPaymentReasonDesc(String paymentReasonDesc) {
        this.paymentReasonDesc = paymentReasonDesc;
    }

    public Integer getPaymentReferenceId() {
        return paymentReferenceId;
    }

    public void setPaymentReferenceId(Integer paymentReferenceId) {
        this.paymentReferenceId = paymentReferenceId;
    }

    public Integer getTradeType() {
        return tradeType;
    }

    public void setTradeType(Integer tradeType) {
        this.tradeType = tradeType;
    }

    public Integer getPaymentStreamStatus() {
        return paymentStreamStatus;
    }

    public void setPaymentStreamStatus(Integer paymentStreamStatus) {
        this.paymentStreamStatus = paymentStreamStatus;
    }

    public Double getPaymentAmount() {
        return paymentAmount;
    }

    public void setPaymentAmount(Double paymentAmount) {
        this.paymentAmount = paymentAmount;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Boolean getMergeBalance() {
        return mergeBalance;
    }

    public void setMergeBalance(Boolean mergeBalance) {
        this.mergeBalance = mergeBalance;
    }

    public String getAlipayUrl() {
        return alipayUrl;
    }

    public void setAlipayUrl(String alipayUrl) {
        this.alipayUrl = alipayUrl;
    }

    public String getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    public void setLastUpdatedDate(String lastUpdatedDate) {
        this.lastUpdatedDate = lastUpdatedDate;
    }
}
