package io.jenkins.plugins.appcircle.enterprise.app.store;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.HttpHeaders;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.kohsuke.stapler.DataBoundConstructor;

import hudson.AbortException;
import hudson.EnvVars;
import hudson.Extension;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.AbstractProject;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.tasks.BuildStepDescriptor;
import hudson.tasks.Builder;
import hudson.util.Secret;
import jenkins.tasks.SimpleBuildStep;

/**
 * The build step: exchanges the personal API token for an access token, uploads the app from the
 * workspace and waits through {@link TaskStatusPoller} until Appcircle has processed it. Every
 * refusal ends in an {@link AbortException}, so the build fails with Appcircle's reason.
 */
public class AppcircleEnterpriseStore extends Builder implements SimpleBuildStep
{
    /** Prefix of the system properties that point the step at other Appcircle hosts. */
    private static final String SETTINGS = AppcircleEnterpriseStore.class.getName();

    private final Secret personalAPIToken;
    private final String appPath;

    /**
     * @param personalAPIToken the Appcircle personal API token
     * @param appPath          the app binary, relative to the workspace
     */
    @DataBoundConstructor
    public AppcircleEnterpriseStore(Secret personalAPIToken, String appPath)
    {
        this.personalAPIToken = personalAPIToken;
        this.appPath = appPath;
    }

    /** The personal API token, for the form. */
    public Secret getPersonalAPIToken()
    {
        return personalAPIToken;
    }

    /** The app binary's path in the workspace, for the form. */
    public String getAppPath()
    {
        return appPath;
    }

    /** Uploads the app and waits until Appcircle has processed it; aborts the build with the reason if not. */
    @Override
    public void perform(Run<?, ?> run, FilePath workspace, EnvVars env, Launcher launcher, TaskListener listener)
            throws InterruptedException, IOException
    {
        String authUrl = System.getProperty(SETTINGS + ".authUrl", "https://auth.appcircle.io");
        String apiUrl = System.getProperty(SETTINGS + ".apiUrl", "https://api.appcircle.io");
        FilePath app = workspace.child(appPath);
        String bearer;
        String taskId;
        try (CloseableHttpClient client = AppcircleHttpClients.createDefault())
        {
            HttpPost tokenRequest = new HttpPost(authUrl + "/auth/v3/token");
            tokenRequest.setEntity(new UrlEncodedFormEntity(List.of(new BasicNameValuePair(
                    "personalAccessKey", personalAPIToken.getPlainText())), StandardCharsets.UTF_8));
            bearer = "Bearer " + new JSONObject(call(client, tokenRequest, "Appcircle refused the personal API token"))
                    .getString("access_token");

            listener.getLogger().println("Uploading " + app.getName() + " to the Appcircle Enterprise App Store");
            HttpPost upload = new HttpPost(apiUrl + "/store/v2/profiles/app-versions");
            upload.setHeader(HttpHeaders.AUTHORIZATION, bearer);
            try (InputStream content = app.read())
            {
                upload.setEntity(MultipartEntityBuilder.create()
                        .addBinaryBody("File", content, ContentType.APPLICATION_OCTET_STREAM, app.getName()).build());
                taskId = new JSONObject(call(client, upload, "Appcircle refused the upload of " + app.getName()))
                        .optString("taskId", null);
            }
        }
        listener.getLogger().println("Appcircle upload task: " + taskId);

        TaskStatusPoller poller = new TaskStatusPoller();
        int timeout = poller.requestTimeoutMs();
        RequestConfig timeouts = RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout)
                .setConnectionRequestTimeout(timeout).build();
        try (CloseableHttpClient client = AppcircleHttpClients.builder().setDefaultRequestConfig(timeouts).build())
        {
            poller.waitForCompletion(taskId, id ->
            {
                HttpGet status = new HttpGet(apiUrl + "/task/v1/tasks/" + id);
                status.setHeader(HttpHeaders.AUTHORIZATION, bearer);
                try (CloseableHttpResponse response = client.execute(status))
                {
                    return new TaskStatusPoller.Reply(response.getStatusLine().getStatusCode(),
                            response.getEntity() == null ? null : EntityUtils.toString(response.getEntity()));
                }
            }, state -> "Upload task " + taskId + " was canceled by Appcircle. State: " + state + ".");
        }
        catch (InterruptedException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new AbortException(e.getMessage());
        }
        listener.getLogger().println("Upload of " + app.getName() + " completed.");
    }

    /** Sends the request and returns the answer's body; any status but 200 aborts with the given reason. */
    private static String call(CloseableHttpClient client, HttpUriRequest request, String refused) throws IOException
    {
        try (CloseableHttpResponse response = client.execute(request))
        {
            int status = response.getStatusLine().getStatusCode();
            if (status != 200)
            {
                throw new AbortException(refused + ": HTTP " + status + ".");
            }
            return EntityUtils.toString(response.getEntity());
        }
    }

    /** Registers the step with Jenkins and names it in the job configuration. */
    @Extension
    public static final class DescriptorImpl extends BuildStepDescriptor<Builder>
    {
        @Override
        public boolean isApplicable(Class<? extends AbstractProject> jobType)
        {
            return true;
        }

        @Override
        public String getDisplayName()
        {
            return Messages.AppcircleEnterpriseStore_DescriptorImpl_DisplayName();
        }
    }
}
