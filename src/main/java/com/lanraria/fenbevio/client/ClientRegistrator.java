/*
 * Registers and unregisters this client with a server through chains of bolts Tasks. Register
 * stops the WsClient. It can open a connection with old-registration credentials, then registers
 * the machine over a second connection. Next it sends an unregister command for the old machine,
 * and restarts the client whatever the outcome. Unregister stops the client, sends the unregister
 * command for the current registration, clears local registration data on success and restarts.
 * Each connection opened here is disposed after its command finishes. The shared
 * ClientRegistration is changed only in continuations that follow a successful command.
 */
package com.lanraria.fenbevio.client;

import strings.StringUtils;

import android.content.Context;

import bolts.Capture;
import bolts.Continuation;
import bolts.Task;

import com.lanraria.fenbevio.UserLoginData;
import com.lanraria.fenbevio.client.commands.RegisterClientCommand;
import com.lanraria.fenbevio.client.commands.RegisterClientCommandResponse;
import com.lanraria.fenbevio.client.commands.UnregisterClientCommand;
import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;
import com.lanraria.fenbevio.net.JwtToken;
import com.lanraria.fenbevio.net.security.CredentialsHelper;
import com.lanraria.fenbevio.net.security.ICredentials;

import validation.ArgumentChecks;
import validation.StateChecks;

public class ClientRegistrator {

	private static ILogger Log = LoggerFactory.RemoteClient.Create("ClientRegistrator");

	private final WsClient client;
	/**
	 * Read for the old machine identity before registering, overwritten by UpdateRegistrationData
	 * once registration succeeds, and cleared by RemoveRegistrationData in Unregister.
	 */
	private final ClientRegistration clientRegistration;
	/**
	 * Used only when building the RegisterClientCommand.
	 */
	private Context context;

	public ClientRegistrator(Context context, final ClientRegistration clientRegistration, WsClient client) {
		this.client = client;
		this.clientRegistration = clientRegistration;
		this.context = context;
	}

	/**
	 * Picks credentials in a fixed order. A non-empty login token wins and needs no user name.
	 * Otherwise the name must be non-empty and is paired with JwtToken.Current if that is set,
	 * else with the password, else with the password hash. For example, Name set, Token empty,
	 * Password null and no current JWT gives name-plus-hash credentials.
	 */
	private static ICredentials CreateUserCredentials(UserLoginData userLoginData)
	{
		String userName = userLoginData.Name;
		String password = userLoginData.Password;
		// The hash is read on every call, even when a token or password ends up being used.
		byte[] passwordHash = userLoginData.GetPasswordHash();

		final String token = userLoginData.Token;
		if ( !StringUtils.isNullOrEmpty(token) ) {
			return CredentialsHelper.CreateNetworkCredentials(token);
		}

        // The name check comes after the token branch, so token logins with an empty name are
        // accepted.
        ArgumentChecks.requireNonEmpty(userLoginData.Name, "userName");
		if (!StringUtils.isNullOrEmpty(com.lanraria.fenbevio.net.JwtToken.Current)) {
			return CredentialsHelper.CreateNetworkCredentials(userName, new JwtToken(com.lanraria.fenbevio.net.JwtToken.Current));
		}

		// A non-null but empty password still takes this branch, not the hash branch.
		if (password != null) {
			return CredentialsHelper.CreateNetworkCredentials(userName, password);
		} else {
			return CredentialsHelper.CreateNetworkCredentials(userName, passwordHash);
		}
	}

    /**
     * The returned task fails if a required unregister connection fails or machine registration
     * fails. A failure of the old-machine unregister command itself is only logged.
     */
    private Task RegisterAndUnregisterInternalAsync(final RegistrationData registrationData)
	{
		// A Capture lets the anonymous continuations share the old-registration sender between the
		// connect, unregister and dispose steps. It stays null when no such connection was made.
		final Capture<IClientCommandSender> senderSource = new Capture<IClientCommandSender>(null);
		// Already completed, so the chain goes straight to registration when the client is not
		// registered or no unregistration user is given.
		Task unregisterTask = Task.forResult((Void)null);

		// old registration data, used to unregister the previous machine after the new registration succeeded
		final String machineGuid = clientRegistration.MachineGuid;
		// Both values are read now because RegisterMachineAsync later overwrites them in
		// clientRegistration through UpdateRegistrationData.
		final byte[] registrationToken = clientRegistration.RegistrationToken;

		// unregister process reuses caller specified credentials
		if ( clientRegistration.IsRegistered() ) {
			{
				UserLoginData userForUnregistration = registrationData.UserForUnregistration;

				if (userForUnregistration != null) {
					Log.Info("Try unregister client using user \"{0}\"", userForUnregistration.Name);

					// Connects with the current registration and the caller's credentials for the
					// old machine.
					final ICredentials finalCredentials = CreateUserCredentials(userForUnregistration);
					unregisterTask = client.GetClientConnectionForRegistrationAsync(clientRegistration, finalCredentials)
                    .continueWithTask(new Continuation<IClientCommandSender, Task<Void>>() {
						@Override
						public Task then(Task<IClientCommandSender> connectionTask) throws Exception {
							// On success the sender is kept for the later unregister command, and
							// the completed connection task is passed on.
							if (!connectionTask.isFaulted() && !connectionTask.isCancelled())
							{
								senderSource.set(connectionTask.getResult());
								return connectionTask;
							}

							// When unregistration is required, the failed or cancelled connection
							// task is returned and the next stage skips registration entirely.
							if (registrationData.UnregistrationRequired) {
								return connectionTask;
							}

							// unregistration is optional, a failed connection does not stop the registration
							return Task.forResult((Void) null);
						}
					});
				}
			}
        }

        return unregisterTask.continueWithTask(new Continuation<Void, Task<Void>>()
            {
                @Override
                public Task then(final Task<Void> registrationTask) throws Exception {
                    // A failed required unregister connection ends the chain here. The final
                    // dispose step still runs, with senderSource null.
                    if (registrationTask.isFaulted() || registrationTask.isCancelled())
                        return registrationTask;

                    // With onSuccessTask, the old machine is unregistered only after the new
                    // registration completed without error; a failed registration passes straight
                    // through.
                    return RegisterMachineAsync(registrationData)
                            .onSuccessTask(new Continuation<Void, Task<Void>>() {
                                @Override
                                public Task then(final Task<Void> machineTask) throws Exception {
                                    if (senderSource.get() != null) {
                                        // Uses the identity captured before registration, not the
                                        // values now stored in clientRegistration.
                                        final UnregisterClientCommand unregCommand = new UnregisterClientCommand(machineGuid, registrationToken);
                                        return senderSource.get().SendCommandAsync(unregCommand, null)
                                                .continueWith(new Continuation<Void, Task<Void>>() {
                                                    @Override
                                                    public Task<Void> then(Task<Void> commandTask) throws Exception {
                                                        if (commandTask.isFaulted()) {
                                                            Log.Info(commandTask.getError(), "Failed to unregister machine using old registration data. Exception: {0}.", commandTask.getError().getMessage());
                                                        }

                                                        if (commandTask.isCancelled()) {
                                                            Log.Info("Failed to unregister machine using old registration data. Operation cancelled.");
                                                        }

                                                        // Returning the registration task instead of
                                                        // commandTask keeps a failed or cancelled
                                                        // old-machine unregister from failing the whole
                                                        // registration.
                                                        return machineTask;
                                                    }
                                                });
                                    } else {
                                        return machineTask;
                                    }
                                }
                            });
                }
            })
        .continueWithTask(new Continuation<Void, Task<Void>>() {
                @Override
                public Task then(final Task<Void> resultTask) throws Exception {

                    // Runs for every outcome, so the old-registration connection is disposed even
                    // when registration failed. The dispose result is ignored and the earlier
                    // result returned.
                    if (senderSource.get() != null) {
                        return senderSource.get().DisposeAsync().continueWithTask(new Continuation<Void, Task<Void>>() {
                            @Override
                            public Task then(Task<Void> disposeTask) throws Exception {
                                return resultTask;
                            }
                        });
                    } else {
                        return resultTask;
                    }
                }
            });
	}

	/**
	 * Connects with the registration user's credentials, sends a RegisterClientCommand and
	 * disposes the connection. Only on success does it store the server's answer in
	 * clientRegistration.
	 */
	private Task RegisterMachineAsync(RegistrationData registrationData)
	{
		// An empty response object handed to the register command; its fields are read in the last
		// step, after the command completes.
		final RegisterClientCommandResponse registrationInfo = new RegisterClientCommandResponse();
		final Capture<IClientCommandSender> senderSource = new Capture<IClientCommandSender>(null);
		final RegistrationData finalRegistrationData = registrationData;

		final ICredentials credentials = CreateUserCredentials(registrationData.UserForRegistration);
		return client.GetClientConnectionForRegistrationAsync(registrationData, credentials)
				.continueWithTask(new Continuation<IClientCommandSender, Task<Void>>() {
					@Override
					public Task then(Task<IClientCommandSender> connectionTask) throws Exception {
						// No sender is stored on a failed connection, so the dispose step has
						// nothing to close and the failure flows on.
						if ( connectionTask.isCancelled() || connectionTask.isFaulted() )
							return connectionTask;

						senderSource.set(connectionTask.getResult());
						final RegisterClientCommand registerCommand =
								new RegisterClientCommand(context, clientRegistration,
										finalRegistrationData.DisplayName,
										finalRegistrationData.FolderPath,
										finalRegistrationData.ClientVersion,
										finalRegistrationData.ClientTimeZone,
										finalRegistrationData.PostalAddress,
										finalRegistrationData.Mobile,
										finalRegistrationData.LicensedFeatures,
										finalRegistrationData.RegistrationNotes,
										finalRegistrationData.ExistingNameBehaviour,
										registrationInfo);

						return senderSource.get().SendCommandAsync(registerCommand, null);
					}
                })
                .continueWithTask(new Continuation<Void, Task<Void>>()
                {
                    @Override
                    public Task then(final Task<Void> registerTask) throws Exception {
                        // Disposal runs whether the command succeeded or not; returning
                        // registerTask drops any dispose error and keeps the command's outcome.
                        if (senderSource.get() != null)
                            return senderSource.get().DisposeAsync().continueWithTask(new Continuation<Void, Task<Void>>() {
                                @Override
                                public Task then(Task<Void> disposeTask) throws Exception {
                                    return registerTask;
                                }
                            });

                        return registerTask;
                    }
                })
                .onSuccess(new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> serverInformationTask) throws Exception {
                        // Host, port and certificate validation come from the caller's request;
                        // all other fields come from the server's response.
                        ServerInfo serverInfo = new ServerInfo(
                                finalRegistrationData.HostOrIpAddress,
                                finalRegistrationData.Port,
                                finalRegistrationData.ValidateServerCertificate,
                                registrationInfo.MachineId,
                                registrationInfo.MachineName,
                                registrationInfo.Guid,
                                registrationInfo.RegistrationToken,
                                registrationInfo.DomainName,
                                registrationInfo.TeamName,
                                registrationInfo.TeamWebDavAppRoot,
                                registrationInfo.WebServicesHost,
                                registrationInfo.WebServicesPort
                        );

                        // The master password is set before UpdateRegistrationData receives the
                        // new ServerInfo.
                        clientRegistration.SetMasterPassword(registrationInfo.MasterPassword);
                        clientRegistration.UpdateRegistrationData(serverInfo, true);

                        Log.Info("Client successfully registered at server '{0}:{1}'.", clientRegistration.ServerName, clientRegistration.Port);

                        return null;
                    }
                });
	}

	/**
	 * Non-null data and an unregistered client are checked synchronously before any task starts.
	 * If Stop fails, onSuccessTask skips registration, but the next continuation still restarts
	 * the client and returns the Stop failure.
	 */
	public Task Register(RegistrationData registrationData, boolean isAutoDiscoveredServer)
    {
        ArgumentChecks.requireNonNull(registrationData, "registrationData");
        StateChecks.check(!clientRegistration.IsRegistered(), "Client is already registered, please unregister first.");

        return client.Stop().onSuccessTask(new Continuation<Void, Task<Void>>() {
            @Override
            public Task<Void> then(Task<Void> stopTask) throws Exception {
                return RegisterAndUnregisterInternalAsync(registrationData);
            }
        }).continueWithTask(new Continuation<Void, Task<Void>>() {
            @Override
            public Task then(final Task<Void> registerTask) throws Exception {
                // Start is called for every outcome of stopping and registering, so the client
                // restarts even after a failed registration.
                return client.Start().continueWithTask(new Continuation<Void, Task<Void>>(){
                    @Override
                    public Task<Void> then(Task<Void> startTask) throws Exception {
                        // A faulted or cancelled registration takes precedence over the Start
                        // result; otherwise the Start result is returned.
                        if (registerTask.isFaulted() || registerTask.isCancelled()) {
                            return registerTask;
                        } else {
                            return startTask;
                        }
                    }
                });
            }
        });
	}

    /**
     * Requires a registered client and a non-empty user name and password. Unlike Register, a
     * failed or cancelled Stop returns at once and Start is never called. Once Stop succeeds,
     * Start runs whatever happens afterwards.
     */
    public Task Unregister(String userName, String password)
    {
        StateChecks.check(clientRegistration.IsRegistered(), "Client is not registered, cannot unregister.");
        ArgumentChecks.requireNonEmpty(userName, "userName");
        ArgumentChecks.requireNonEmpty(password, "password");

        return client.Stop()
                .continueWithTask(new Continuation<Void, Task<Void>>(){
                    @Override
                    public Task then(Task<Void> stopTask) throws Exception {
                        if (stopTask.isFaulted() || stopTask.isCancelled()) {
                            return stopTask;
                        }

                        // Built straight from name and password, so the token and JWT choices of
                        // CreateUserCredentials do not apply.
                        final ICredentials credentials = CredentialsHelper.CreateNetworkCredentials(userName, password);

                        return client.GetClientConnectionForRegistrationAsync(clientRegistration, credentials)
                                .continueWithTask(new Continuation<IClientCommandSender, Task<Void>>() {
                                    @Override
                                    public Task then(final Task<IClientCommandSender> connectTask) throws Exception {
                                        if (connectTask.isFaulted() || connectTask.isCancelled()) {
                                            // A connection failure goes to the Start step below,
                                            // which restarts the client and then reports this
                                            // failure.
                                            return connectTask;
                                        }

                                        Task unregisterTask;
                                        final UnregisterClientCommand unregCommand = new UnregisterClientCommand(
                                                clientRegistration.MachineGuid,
                                                clientRegistration.RegistrationToken);

                                        unregisterTask = connectTask.getResult().SendCommandAsync(unregCommand, null)
                                                .continueWithTask(new Continuation<Void, Task<Void>>() {
                                                    @Override
                                                    public Task<Void> then(final Task<Void> commandTask) throws Exception {
                                                        // The connection is disposed before the command
                                                        // result is examined, so it is closed on success and
                                                        // failure alike.
                                                        return connectTask.getResult().DisposeAsync()
                                                                .continueWithTask(new Continuation<Void, Task<Void>>() {
                                                                    @Override
                                                                    public Task<Void> then(Task<Void> disposeTask) throws Exception {

                                                                        if (commandTask.isFaulted() || commandTask.isCancelled()) {
                                                                            return commandTask;
                                                                        }

                                                                        // Local registration data is removed only after the
                                                                        // unregister command succeeded; the dispose result
                                                                        // plays no part.
                                                                        clientRegistration.RemoveRegistrationData();
                                                                        return commandTask;
                                                                    }
                                                                });
                                                    }
                                                });

                                        return unregisterTask;
                                    }
                                }).continueWithTask(new Continuation<Void, Task<Void>>() {
                                    @Override
                                    public Task<Void> then(final Task<Void> completedTask) throws Exception {
                                        return client.Start().continueWithTask(new Continuation<Void, Task<Void>>() {
                                            @Override
                                            public Task<Void> then(Task<Void> startTask) throws Exception {
                                                // An unregister failure takes precedence over the
                                                // Start result.
                                                if (completedTask.isFaulted() || completedTask.isCancelled()) {
                                                    return completedTask;
                                                }
                                                return startTask;
                                            }
                                        });
                                    }
                                });
                    }
                });
    }
}
