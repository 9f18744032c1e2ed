package quicktime.sound;

/**
*Constants used for the sound package.
*/
public interface SoundConstants
{
	/**
	*<i>[Mac OS only]</i> Bits for Gestalt.
	*/
	public static final int gestaltSoundAttr = 1936614432; //'snd '

	/**
	*<i>[Mac OS only]</i> No stereo capability
	*/
	public static final int gestaltStereoCapability = 0;
	
	/**
	*<i>[Mac OS only]</i> Sound Manager 3.0 or later only
	*/
	public static final int gestaltStereoMixing = 1;
	
	/**
	*<i>[Mac OS only]</i> sound I/O is present (Mac Plus)
	*/
	public static final int gestaltSoundIOMgrPresent = 3;
	
	/**
	*<i>[Mac OS only]</i> built-in sound input hardware
	*/
	public static final int gestaltBuiltInSoundInput = 4;
	
	/**
	*<i>[Mac OS only]</i> sound input device hardware available
	*/
	public static final int gestaltHasSoundInputDevice = 5;
	
	/**
	*<i>[Mac OS only]</i> can play and record simultaneously
	*/
	public static final int gestaltPlayAndRecord = 6;
	
	/**
	*<i>[Mac OS only]</i> 16-bit audio I/O is supported
	*/
	public static final int gestalt16BitSoundIO = 7;
	
	/**
	*<i>[Mac OS only]</i> stereo input is supported
	*/
	public static final int gestaltStereoInput = 8;
	
	/**
	*<i>[Mac OS only]</i> input is capable of line level
	*/
	public static final int gestaltLineLevelInput = 9;
	
	/**
	*<i>[Mac OS only]</i> double buffer playback supported (Sound Mgr 3.2)
	*/
	public static final int gestaltSndPlayDoubleBuffer = 10;
	
	/**
	*<i>[Mac OS only]</i> multi-channel hardware
	*/
	public static final int gestaltMultiChannels = 11;
	
	/**
	*<i>[Mac OS only]</i> 16-bit sound resources are supported
	*/
	public static final int gestalt16BitAudioSupport = 12;

	/**
	*<i>[Mac OS only]</i> Sound Manager (v1) Commands.
	*/
	// Commands:
	public static final int nullCmd = 0;
	
	/**
	*<i>[Mac OS only]</i> channel initialization
	*/
	public static final int initCmd = 1;
	
	/**
	*<i>[Mac OS only]</i> channel destruction
	*/
	public static final int freeCmd = 2;
	
	/**
	*<i>[Mac OS only]</i> turn off a sound
	*/
	public static final int quietCmd = 3;
	
	/**
	*<i>[Mac OS only]</i> turn off all sounds
	*/
	public static final int flushCmd = 4;
	
	/**
	*<i>[Mac OS only]</i> re-initialize
	*/
	public static final int reInitCmd = 5;
	
	/**
	*<i>[Mac OS only]</i> wait
	*/
	public static final int waitCmd = 10;
	
	/**
	*<i>[Mac OS only]</i> pause
	*/
	public static final int pauseCmd = 11;
	
	/**
	*<i>[Mac OS only]</i> resume
	*/
	public static final int resumeCmd = 12;
	
	/**
	*<i>[Mac OS only]</i> call back
	*/
	public static final int callBackCmd = 13;
	
	/**
	*<i>[Mac OS only]</i> sync
	*/
	public static final int syncCmd = 14;
	
	// Sound Manager 3.0 or later only
	
	/**
	*<i>[Mac OS only]</i> set tone duration
	*/
	public static final int availableCmd = 24;
	
	/**
	*<i>[Mac OS only]</i> return version number
	*/
	public static final int versionCmd = 25;
	
	/**
	*<i>[Mac OS only]</i> return loading percentage
	*/
	public static final int totalLoadCmd = 26;
	
	/**
	*<i>[Mac OS only]</i> return load state
	*/
	public static final int loadCmd = 27;
	
	/**
	*<i>[Mac OS only]</i> EXPORT only - freq/duration pair
	*/
	public static final int freqDurationCmd = 40;
	
	/**
	*<i>[Mac OS only]</i> EXPORT only - rest
	*/
	public static final int restCmd = 41;
	
	/**
	*<i>[Mac OS only]</i> EXPORT only - freq
	*/
	public static final int freqCmd = 42;
	
	/**
	*<i>[Mac OS only]</i> EXPORT only - ampl
	*/
	public static final int ampCmd = 43;
	
	/**
	*<i>[Mac OS only]</i> EXPORT only - timbre
	*/
	public static final int timbreCmd = 44;
	
	/**
	*<i>[Mac OS only]</i> EXPORT only - get amplitude
	*/
	public static final int getAmpCmd = 45;
	
	/**
	*<i>[Mac OS only]</i> change volume
	*/
	public static final int volumeCmd = 46;
	
	/**
	*<i>[Mac OS only]</i> get the current volume
	*/
	public static final int getVolumeCmd = 47;
	
	/**
	*<i>[Mac OS only]</i> schedule a sound clock component
	*/
	public static final int clockComponentCmd = 50;
	
	/**
	*<i>[Mac OS only]</i> get the current clock component
	*/
	public static final int getClockComponentCmd = 51;
	
	/**
	*<i>[Mac OS only]</i> schedule a sound after a particular sound ID
	*/
	public static final int scheduledSoundCmd = 52;
	
	/**
	*<i>[Mac OS only]</i> a linkSoundComponents just happened (for this channel), indicate that
	*callBacks should be moved ("move your cheese")
	*/
	public static final int linkSoundComponentsCmd = 53;
	
	/**
	*<i>[Mac OS only]</i> Install a wave table sound. NOTE: this is a ptr to a structure:
	*@deprecated *snd->u.waveTableSnd WaveTable; your wave table data should go 
	*here (Use Sound Manager 3.2 or later)
	*/
	public static final int waveTableCmd = 60;
	
	/**
	*<i>[Mac OS only]</i> Set the 'pseudo' phase accumulator for all the voices in a format 2
	*channel. NOTE: This only works for format 2 channels, and
	*should be the first command sent after the channel is
	*initialized. This cmd is not supported in Sound Mgr 3.0 or later.
	*/
	public static final int phaseCmd = 61;
	
	/**
	*<i>[Mac OS only]</i> Play an 'snd ' resource
	*/
	public static final int soundCmd = 80;
	
	/**
	*<i>[Mac OS only]</i> Send a pointer to a free buffer - a zero (0) is a null ptr and therefor
	*is an invalid value to send
	*/
	public static final int bufferCmd = 81;
	
	/**
	*<i>[Mac OS only]</i> change channel rate (like setting the pitch).
	*/
	public static final int rateCmd = 82;
	
	/**
	*<i>[Mac OS only]</i> continue to play a double buffered sound
	*/
	public static final int continueCmd = 83;
	
	/**
	*<i>[Mac OS only]</i> double buffer the incoming data
	*/
	public static final int doubleBufferCmd = 84;
	
	/**
	*<i>[Mac OS only]</i> get the current rate
	*/
	public static final int getRateCmd = 85;
	
	// these are for GM and GS music synth rate controls
	
	/**
	*<i>[Mac OS only]</i> alternate rate multiplier; for GM synth rate control - 1.0 = normal
	*rate, > 1.0 == faster, < 1.0 == slower
	*/
	public static final int rateMultiplierCmd = 86;
	
	/**
	*<i>[Mac OS only]</i> get the current rate multiplier
	*/
	public static final int getRateMultiplierCmd = 87;

	/**
	*<i>[Mac OS only]</i> resource types
	*/
	public static final int soundListRsrc = 1936614432;

	// Sample rate values (Fixed variables):

	/**
	*<i>[Mac OS only]</i> 48000.00000 samples per second.
	*/
	public static final int rate48khz = -1149239296;  // 0xBB800000;

	/**
	*<i>[Mac OS only]</i> 44100.00000 samples per second.
	*/
	public static final int rate44khz = -1404829696;  // 0xAC440000;
	
	/**
	*<i>[Mac OS only]</i> 22050.00000 samples per second.
	*/
	public static final int rate22050hz = 1445068800;  // 0x56220000;
	
	/**
	*<i>[Mac OS only]</i> 22254.54545 samples per second.
	*/
	public static final int rate22khz = 1458473891;  // 0x56EE8BA3;
	
	/**
	*<i>[Mac OS only]</i> 11127.27272 samples per second.
	*/
	public static final int rate11khz = 729236945;  // 0x2B7745D1;
	
	/**
	*<i>[Mac OS only]</i> 11025.00000 samples per second.
	*/
	public static final int rate11025hz = 722534400;  // 0x2B110000;

	// Sound Manager defined synth types:
	
	/**
	*<i>[Mac OS only]</i> A square wave synthesizer.
	*/
	public static final int squareWaveSynth = 1;

	/**
	*<i>[Mac OS only]</i> An offset-saw wave synthesizer.  No longer used.
	*@deprecated
	*/
	public static final int waveTableSynth = 3;
	
	/**
	*<i>[Mac OS only]</i> A real-sound reproduction synthesizer.
	*/
	public static final int sampledSynth = 5;
	
	/**
	*<i>[Mac OS only]</i> 3:1 sampledSynth compression/expansion synthesizer.
	*/
	public static final int MACE3snthID = 11;
	
	/**
	*<i>[Mac OS only]</i> 6:1 sampledSynth compression/expansion synthesizer.
	*/
	public static final int MACE6snthID = 13;

	// Constants:
	
	/**
	*<i>[Mac OS only]</i> A default middle C note.
	*/
	public static final int kMiddleC = 60;
	
	/**
	*<i>[Mac OS only]</i> The system sound preference DLOG ID.
	*/
	public static final int kSimpleBeepID = 1;
	
	/**
	*<i>[Mac OS only]</i> Max volume level.
	*/
	public static final int kFullVolume = 256;
	
	/**
	*<i>[Mac OS only]</i> Min volume level.
	*/
	public static final int kNoVolume = 0;

	/**
	*<i>[Mac OS only]</i> A standard sized sound Q (in sound commands) for sound channels.
	*/
	public static final int stdQLength = 128;
	
	/**
	*<i>[Mac OS only]</i> Indicates that modifier resource data immediately follows part of the
	*sound command.
	*/
	public static final int dataOffsetFlag = 32768; // 1000000000000000

	/**
	*<i>[Mac OS only]</i> Default to count of optional output devices plugged into the user's
	*system.
	*/
	public static final int kUseOptionalOutputDevice = -1;

	/**
	*<i>[Mac OS only]</i> SoundComponentData Constant Values.
	*/

	//Compression Types
	
	/**
	*<i>[Mac OS only]</i> data is in its most raw form (what SndPlay only plays)
	*/
	public static final int notCompressed = 0;
	
	/**
	*<i>[Mac OS only]</i> compression ratio (ie, 8 or C, irrespective of # of bits/sample)
	*/
	public static final int fixedCompression = -1;
	
	/**
	*<i>[Mac OS only]</i> variable ratio (1:1, or 1:2, depending upon original bit depth)
	*/
	public static final int variableCompression = -2;
	
	/**
	*<i>[Mac OS only]</i> MACE 2:1 ratio always (regardless of bit depth)
	*/
	public static final int twoToOne = 1;
	
	/**
	*<i>[Mac OS only]</i> MACE 8:3 ratio always (regardless of bit depth)
	*/
	public static final int eightToThree = 2;
	
	/**
	*<i>[Mac OS only]</i> MACE 3:1 ratio always (regardless of bit depth)
	*/
	public static final int threeToOne = 3;
	
	/**
	*<i>[Mac OS only]</i> MACE 6:1 horizontally, followed by 3:1 vertically (the encode input
	*data is interleaved)
	*/
	public static final int sixToOne = 4;
	
	/**
	*<i>[Mac OS only]</i> data area in header when using pass-by-reference
	*/
	public static final int sixToOnePacketSize = 8;
	
	/**
	*<i>[Mac OS only]</i> data area in header when using pass-by-reference
	*/
	public static final int threeToOnePacketSize = 16;
	
	/**
	*<i>[Mac OS only]</i> data area in header when using pass-by-reference
	*/
	public static final int stateBlockSize = 64;
	
	/**
	*<i>[Mac OS only]</i> data area in header when using pass-by-reference
	*/
	public static final int leftOverBlockSize = 32;
	
	/**
	*<i>[Mac OS only]</i> original sound format
	*/
	public static final int firstSoundFormat = 1;
	
	/**
	*<i>[Mac OS only]</i> compressed sound format
	*/
	public static final int secondSoundFormat = 2;

	//values for the double buffer callbacks
	
	/**
	*<i>[Mac OS only]</i> ready for next buffer
	*/
	public static final int dbBufferReady = 1;
	
	/**
	*<i>[Mac OS only]</i> the last buffer just finished playing
	*/
	public static final int dbLastBuffer = 4;
	
	//GetSysBeepState defines
	
	/**
	*<i>[Mac OS only]</i> system sound preference modes
	*/
	public static final int sysBeepDisable = 0;
	
	/**
	*<i>[Mac OS only]</i> System beep enabled.
	*/
	public static final int sysBeepEnable = 1;
	
	/**
	*<i>[Mac OS only]</i> System beep played synchronously.
	*/
	public static final int sysBeepSynchronous = 2;

	/**
	*<i>[Mac OS only]</i> Additions after simSoundMgr.i.
	*/

	// Unit type constants:
	
	/**
	*<i>[Mac OS only]</i> No unit type selection by user (carbon and later).
	*/
	public static final int unitTypeNoSelection = 65535; // (unsigned short)0xFFFF
	
	/**
	*<i>[Mac OS only]</i> Unit type in seconds (carbon and later).
	*/
	public static final int unitTypeSeconds = 0;

	/**
	*<i>[Mac OS only]</i> Sound Header Constants:
	*/
	
	/**
	*<i>[Mac OS only]</i> Standard sound header.
	*/
	public static final int stdSH = 0x00;
	
	/**
	*<i>[Mac OS only]</i> An instrument is included in the header packet.
	*/
	public static final int extSH = 0xFF;
	
	/**
	*<i>[Mac OS only]</i> A Compression ID is included in the header packet.
	*/
	public static final int cmpSH = 0xFE; // This ID will never be written into sound resources.

	/**
	*<i>[Mac OS only]</i> SoundComponentData Constant Values.
	*/

	// Compression Types
	
	/**
	*<i>[Mac OS only]</i> data is in its most raw form (what SndPlay only plays)
	*/
	public static final int kSoundNotCompressed = 1313820229; // = notCompressed, //'NONE'
	
	/**
	*<i>[Mac OS only]</i> 8-bit low-endian format.  No sign-extension.
	*/
	public static final int k8BitOffsetBinaryFormat = 1918990112; // = 'raw '
	
	/**
	*<i>[Mac OS only]</i> 16-bit big-endian format.  signed.
	*/
	public static final int k16BitBigEndianFormat = 1953984371; // = 'twos'
	
	/**
	*<i>[Mac OS only]</i> MSFT pcm file format little-endian.  signed.  Same as big-endian byte-swapped.
	*/
	public static final int k16BitLittleEndianFormat = 1936684916; // = 'sowt'
	
	/**
	*<i>[Mac OS only]</i> 32-bit IEEE floating point format
	*/
	public static final int kFloat32Format = 1718367026; // 'fl32'
	
	/**
	*<i>[Mac OS only]</i> 64-bit IEEE floating point format
	*/
	public static final int kFloat64Format = 1718367796; // 'fl64'
	
	/**
	*<i>[Mac OS only]</i> 24-bit format
	*/
	public static final int k24BitFormat = 1768829492; // in24
	
	/**
	*<i>[Mac OS only]</i> 32-bit format
	*/
	public static final int k32BitFormat = 1768829746; // in32
	
	/**
	*<i>[Mac OS only]</i> MACE 3:1 compression/expansion - divide samples by 3 to get frame count
	*/
	public static final int kMACE3Compression = 1296122675;
	
	/**
	*<i>[Mac OS only]</i> MACE 6:1 compression/expansion - divide samples by 6 to get frame count
	*/
	public static final int kMACE6Compression = 1296122678;
	
	/**
	*<i>[Mac OS only]</i> AudioToolbox 4:1 compression/expansion (set # of channels to double if stereo)
	*/
	public static final int kCDXA4Compression = 1667528756; // 'cdx4'
	
	/**
	*<i>[Mac OS only]</i> AudioToolbox 2:1 compression/expansion (set # of channels to double if stereo)
	*/
	public static final int kCDXA2Compression = 1667528754; // 'cdx2'
	
	/**
	*<i>[Mac OS only]</i> 1:1 IMA4 compression/expansion (set # of channels to double if stereo)
	*/
	public static final int kIMACompression = 1768775988; // 'ima4'
	
	/**
	*<i>[Mac OS only]</i> 64 kbps uLaw
	*/
	public static final int kULawCompression = 1970037111; // 'ulaw'
	
	/**
	*<i>[Mac OS only]</i> 64 kbps aLaw
	*/
	public static final int kALawCompression = 1634492791; // 'alaw'
	
	/**
	*<i>[Mac OS only]</i> 16-bit init packet signed low-endian.  5 byte blocks to 8 bytes-per-channel frames.
	*/
	public static final int kMicrosoftADPCMFormat = 1836253186; // 'ms\00\02'
	
	/**
	*<i>[Mac OS only]</i> 16-bit init packet signed low-endian.  4 byte blocks to 8 bytes-per-channel frames.
	*/
	public static final int kDVIIntelIMAFormat = 1836253201; // 'ms\00\21'
	
	/**
	*<i>[Mac OS only]</i> 4 byte block to 8 bytes-per-channel frames.
	*/
	public static final int kDVAudioFormat = 1685480289; // 'dvca'
	
	/**
	*<i>[Mac OS only]</i> Synonym for k8BitOffsetBinaryFormat.
	*/
	public static final int kOffsetBinary = 1918990112; // = k8BitOffsetBinaryFormat,
	
	/**
	*<i>[Mac OS only]</i> Synonym for k16BitBigEndianFormat.  kAudioFormatFlagIsSigned set.  Channels of unit size frames are sign extended as a unit.
	*/
	public static final int kTwosComplement = 1953984371; // = k16BitBigEndianFormat,
	
	/**
	*<i>[Mac OS only]</i> Synonym for k16BitLittleEndianFormat.  kAudioFormatFlagIsSigned set.  Byte swapping is required on big endian hardware.
	*/
	public static final int kLittleEndianFormat = 1936684916; // = k16BitLittleEndianFormat,

	/**
	*<i>[Mac OS only]</i> SoundInputSource Constant Values.
	*/
	
    public static final int siCDQuality = 1667506208;
    /**
     * Numeric order of these quality codes does not follow their names (best < better < CD <
     * good), so compare them only for equality.
     */
    public static final int siBestQuality = 1650815860;
    public static final int siBetterQuality = 1650816114;
    public static final int siGoodQuality = 1735356260;
    /**
     * Read and write permission are the small ordinals 0 and 1, unlike the large packed selector
     * codes around them.
     */
    public static final int siReadPermission = 0;
    public static final int siWritePermission = 1;
    public static final int siRecordingQuality = 1903518060;
    public static final int siOptionsDialog = 1869640804;
    public static final int siAGCOnOff = 1634165536;
    public static final int siChannelAvailable = 1667785078;
    /**
     * siInputGain and siStereoInputGain are separate selectors. One value cannot stand in for the
     * other.
     */
    public static final int siInputGain = 1734437230;
    public static final int siInputSource = 1936684402;
    public static final int siInputSourceNames = 1936613741;
    public static final int siLevelMeterOnOff = 1819108724;
    public static final int siPlayThruOnOff = 1886155880;
    public static final int siSampleSize = 1936943482;
    public static final int siSampleSizeAvailable = 1936941430;
    public static final int siNumberChannels = 1667785070;
    public static final int siSampleRate = 1936875892;
    public static final int siSampleRateAvailable = 1936875894;
    public static final int siStereoInputGain = 1936154985;
    public static final int siCompressionAvailable = 1668112758;
    public static final int siCompressionType = 1668246896;
}
