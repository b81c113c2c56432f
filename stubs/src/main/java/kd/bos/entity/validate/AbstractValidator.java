// Stands in for the host platform's class of that name: a validator of an operation; its messages are kept.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    protected String entityKey;
    protected String operateKey;
    protected String operationName;
    protected OperateOption option = OperateOption.create();
    private final List<ValidationErrorInfo> errorInfos = new ArrayList<>();

    public abstract void validate();

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    /** A message without a data entity (index -1) belongs to the whole batch. */
    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        errorInfos.add(new ValidationErrorInfo("", dataEntity == null ? null : dataEntity.getBillPkId(),
                dataEntity == null ? -1 : dataEntity.getDataEntityIndex(),
                dataEntity == null ? -1 : dataEntity.getRowIndex(), "", operationName, message, level));
    }

    public List<ValidationErrorInfo> getErrorInfos() {
        return errorInfos;
    }
}
