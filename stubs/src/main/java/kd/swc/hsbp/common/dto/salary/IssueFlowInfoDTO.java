// Stand-in for the sister module (kd.swc.hsbp): one payout line of a structured payslip.
package kd.swc.hsbp.common.dto.salary;

public class IssueFlowInfoDTO {
    private String bankAccount;
    private long beBankId;
    private boolean mustBankCard;
    private String payAmount;
    private long payCurrencyId;
    private long payRollacrelId;
    private long payType;
    private String receiverName;

    public String getBankAccount() {
        return bankAccount;
    }

    public IssueFlowInfoDTO setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
        return this;
    }

    public long getBeBankId() {
        return beBankId;
    }

    public IssueFlowInfoDTO setBeBankId(long beBankId) {
        this.beBankId = beBankId;
        return this;
    }

    public boolean isMustBankCard() {
        return mustBankCard;
    }

    public IssueFlowInfoDTO setMustBankCard(boolean mustBankCard) {
        this.mustBankCard = mustBankCard;
        return this;
    }

    public String getPayAmount() {
        return payAmount;
    }

    public IssueFlowInfoDTO setPayAmount(String payAmount) {
        this.payAmount = payAmount;
        return this;
    }

    public long getPayCurrencyId() {
        return payCurrencyId;
    }

    public IssueFlowInfoDTO setPayCurrencyId(long payCurrencyId) {
        this.payCurrencyId = payCurrencyId;
        return this;
    }

    public long getPayRollacrelId() {
        return payRollacrelId;
    }

    public IssueFlowInfoDTO setPayRollacrelId(long payRollacrelId) {
        this.payRollacrelId = payRollacrelId;
        return this;
    }

    public long getPayType() {
        return payType;
    }

    public IssueFlowInfoDTO setPayType(long payType) {
        this.payType = payType;
        return this;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public IssueFlowInfoDTO setReceiverName(String receiverName) {
        this.receiverName = receiverName;
        return this;
    }
}
