// Stand-in for the host platform: the task runner's dispatch: records the job (task class and parameters) and
// shows its progress form ("bos_jobform") as a child of the caller; closing that form hands the job back to
// the caller's close callback.
package kd.bos.schedule.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.JobInfo;

public class JobForm {

    private static final List<JobInfo> DISPATCHED = new ArrayList<>();

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        JobInfo job = jobFormInfo.getJobInfo();
        synchronized (DISPATCHED) {
            DISPATCHED.add(job);
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_jobform");
        parameter.setCaption(jobFormInfo.getCaption());
        parameter.setCustomParam("taskClassName", job.getTaskClassname());
        parameter.setCloseCallBack(jobFormInfo.getCloseCallBack());
        view.showForm(parameter);
        FormView progress = standin.Host.lastChild((FormView) view);
        if (progress != null) {
            progress.returnDataToParent(job);
        }
    }

    /** The jobs dispatched so far, oldest first. */
    public static List<JobInfo> dispatched() {
        synchronized (DISPATCHED) {
            return new ArrayList<>(DISPATCHED);
        }
    }
}
