/*
 * Asks the basedata service ILicenseGrayService to parse the license gray control file at a fixed
 * config path after the upgrade SQL runs.
 */
package kd.bd.master.mservice.update;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DispatchServiceHelper;

public class TaxcLicenseGrayServiceImpl implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String version, String fileName, String dbRouteKey,
            String script) {
        UpgradeResult upgradeResult = new UpgradeResult();
        try{
            DispatchServiceHelper.invokeBOSService("basedata","ILicenseGrayService", "parseLicenseGrayControlFile", new Object[]{"/grayConfig/licenseGrayControl_constellation_taxc.config"});
            upgradeResult.setSuccess(true);
        }catch (Exception ex){
            upgradeResult.setErrorInfo(ex.getMessage());
            upgradeResult.setSuccess(false);
        }
        return upgradeResult;
}
}
